/*
 * Pauses or resumes the multicast server with a single boolean flag.
 */
package ralmeLor.common

interface IUnitNetwork {
    fun PauseMulticastServer(isPause: Boolean)
}
