/*
 * The digest choices for L01 images. L01ImageFileInfo defaults to Md5Sha1.
 */
package imageFiles.ewf.fileInfo

enum class L01HashingDigestType {
    Md5, Sha1, Md5Sha1, None
}
