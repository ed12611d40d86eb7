/*
 * Wraps EWFDataPortion.GetRemainingMediaSizeForWrite as a two-argument function object, usable
 * wherever a (portion, chunk start) -> Long function is expected.
 */
package imageFiles.ewf.segment

import imageFiles.ewf.data.portion.EWFDataPortion

internal object RemainingMediaSizeForWrite : Function2<EWFDataPortion, Long, Long>
{
    override fun invoke(dataPortion : EWFDataPortion, chunkStartAddress : Long) : Long
    {
        return dataPortion.GetRemainingMediaSizeForWrite(chunkStartAddress)
    }
}
