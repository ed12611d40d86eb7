/*
 * Turns an ATADisk into a VeraCrypt volume with no filesystem inside. The disk is exposed as a
 * file through a FUSE mount, and losetup attaches that file to a free loop device. The VeraCrypt
 * command-line tool then formats the loop device with AES and SHA-512. The finally block detaches
 * the loop device only if losetup returned one, and only then unmounts the FUSE filesystem.
 */
package fileSystems.exFat.veracrypt

import DalmeTix.ATADisk
import Common.AtolaLogger
import Common.Helper
import Common.ShellHelper
import Common.ShellResult
import FileSystems.Fuse.ATADiskFuseFS
import java.io.IOException

class VeraCryptVolumeCreator {
    companion object {
        const val VERACRYPT_PATH = "/opt/veracrypt"

        fun Create(disk: ATADisk, password: String) {
            var loopDevice: String? = null

            val fuseFs = ATADiskFuseFS(disk, Helper.GetTempDir())

            try {
                val res = RunOrThrow("losetup -f --show '${fuseFs.FilePathAbsolute}'")
                // A failed losetup throws before this assignment, so loopDevice stays null and no
                // detach is attempted.
                loopDevice = res?.TrimmedOutput()

                // The password is passed shell-quoted and kept out of the error log
                val quotedPassword = ShellQuote(password)
                RunOrThrow("$VERACRYPT_PATH -c --random-source=/dev/urandom --filesystem=none --volume-type=normal --quick --password=%s --pim=0 --keyfiles=\"\" --encryption=AES --hash=SHA-512 %s", quotedPassword, loopDevice, secret = quotedPassword)
            } finally {
                if (loopDevice != null)
                    DeleteLoopDevice(loopDevice)

                fuseFs.unmount()
            }
        }

        /**
         * Wraps the value in single quotes and turns each embedded quote into '\'', so it's
         * becomes 'it'\''s'.
         */
        private fun ShellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

        private fun DeleteLoopDevice(loopDevice: String) {
            // If losetup hangs, the timeout kills it after 2 seconds, and its exit code is ignored
            // so cleanup continues to the unmount.
            Run("timeout -s SIGKILL 2 losetup -d %s", loopDevice)
        }

        private fun RunOrThrow(format: String, vararg params: Any?, secret: String? = null): ShellResult {
            val cmd = String.format(format, *params)
            val res = ShellHelper.RunShellCommandFull(cmd)

            if (res.ExitCode() != 0) {
                // The command is logged with every occurrence of the quoted secret replaced by
                // ***.
                val loggedCmd = if (secret.isNullOrEmpty()) cmd else cmd.replace(secret, "***")
                AtolaLogger.WriteError(
                    """
                    $loggedCmd
                    ${res.Output()}
                    """.trimIndent()
                )
                throw IOException()
            }

            return res
        }

        private fun Run(format: String, vararg params: Any?) {
            val cmd = String.format(format, *params)
            ShellHelper.RunShellCommandFull(cmd)
        }
    }
}
