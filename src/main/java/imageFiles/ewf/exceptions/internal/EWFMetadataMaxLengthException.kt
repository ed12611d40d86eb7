/*
 * Names the offending property and its length limit in the message.
 */
package imageFiles.ewf.exceptions.internal

class EWFMetadataMaxLengthException(val PropertyName: String, maxLength: Int) : EWFIllegalArgumentException(
        "$PropertyName length exceeds max limit $maxLength."
)
