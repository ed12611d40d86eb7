/*
 * Lists the Format NVM erase modes, each with an integer flag.
 */
package drives.nvme

enum class FormatNvmeMode(val Flag: Int) {
    NoSecureErase(0x0000),
    UserDataErase(0x0200),
    CryptographicErase(0x0400)
}
