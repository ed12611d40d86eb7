/*
 * Declares a marker interface with no members, so implementers only share the type.
 */
package ralmeLor.common

interface IController {
}
