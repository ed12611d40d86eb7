/*
 * Holds one shared wait value as a compile-time constant.
 */
package ralmeLor

const val STANDARD_WAIT_TIME = 1500
