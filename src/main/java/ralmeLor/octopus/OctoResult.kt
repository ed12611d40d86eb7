/*
 * One exchange's byte and outcome; reply wraps that byte for Validate.
 */
package ralmeLor.octopus

data class OctoResult(val ReplyByte: Byte, val ResultType: OctoResultType) {
    val reply: OctoCommand = OctoCommand.FromBits(ReplyByte)
    val IsOk: Boolean = ResultType == OctoResultType.Ok
}
