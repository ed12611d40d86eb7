/*
 * Error type for L01 handling, carried as an EWFException with a message.
 */
package imageFiles.ewf.l01.exceptions

import imageFiles.ewf.exceptions.EWFException

class L01Exception(msg: String) : EWFException(msg) {
}
