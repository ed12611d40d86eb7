/*
 * Logs this host into an iSCSI target with iscsiadm, then walks sysfs to find the session whose
 * target name and address:port match the connection. It builds an array of block-device letters
 * indexed by LUN number. Instances come only from ConnectToTarget, because the constructor is
 * private. Each instance keeps the controller, connection, host index and letters array, and uses
 * them to open per-LUN channels and to report LUN sizes through lsblk. An empty string in the
 * array marks a LUN with no block device.
 */
package iscsi

import Common.ShellHelper
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

class IScsiTarget private constructor(
    private val _controller: IScsiController,
    private val _connection: IScsiConnection,
    private val _index: Int,
    private val _deviceLetters: Array<String>
) {
    companion object{
        private const val LOGIN = "iscsiadm --mode node --targetname %s --portal %s --login"
        private const val UNLOGIN = "iscsiadm --mode node --targetname %s --portal %s -u"

        /**
         * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
         * sees one word. For example, a'b becomes 'a'\''b'.
         */
        private fun shellQuote(value: String): String =
            "'" + value.replace("'", "'\\''") + "'"

        fun UnLoginTarget(ipPort: String, iqn: String) {
            val unLoginCommand = String.format(UNLOGIN, shellQuote(iqn), shellQuote(ipPort))
            ShellHelper.RunShellCommand(unLoginCommand)
        }

        fun ConnectToTarget(
            controller: IScsiController,
            connection: IScsiConnection
        ): IScsiTarget? {
            // The bus rescan runs first and is capped at one second by timeout, so a slow rescan
            // cannot hold up the login.
            ShellHelper.RunShellCommand("timeout 1s /usr/bin/rescan-scsi-bus.sh")
            val loginCommand = String.format(LOGIN, shellQuote(connection.IQN), shellQuote(connection.IPPort))
            val res = ShellHelper.RunShellCommand(loginCommand)
            // Non-empty output means the login failed; retry once after a short pause
            if (res != "") {
                Thread.sleep(1000)
                val loginCommandLast = String.format(LOGIN, shellQuote(connection.IQN), shellQuote(connection.IPPort))
                val res2 = ShellHelper.RunShellCommand(loginCommandLast)
                if (res2 != "")
                    // Any output from the second attempt is reported as LOGIN_CHAP_WRONG, whatever
                    // the text says.
                    throw ISCSIConnetionException(IScsiConnectionError.LOGIN_CHAP_WRONG)
            }
            try {
                val (index, lettersList) = GetDeviceLetters(connection)
                return IScsiTarget(controller, connection, index, lettersList)
            }
            catch (e: ISCSIConnetionException) {
                throw e
            }
            catch (e: Exception) {
                return null
            }
        }

        /**
         * Returns the host index parsed from the target directory and the LUN-indexed letters
         * array. The session is matched by its targetname file and by "address:port" built from
         * the sysfs connection files.
         */
        private fun GetDeviceLetters(connection: IScsiConnection): Pair<Int, Array<String>> {
            val pathToSessions = Paths.get("/sys/class/iscsi_session/")
            val pathToSession = pathToSessions.listDirectoryEntries().firstOrNull {
                val sessionNumber = it.name.substringAfter("session")
                val resultIqn = Files.readAllLines(Paths.get(it.toString(), "targetname")).first()
                val resultIp = Files.readAllLines(
                    Paths.get(
                        it.toString(),
                        "device",
                        "connection$sessionNumber:0",
                        "iscsi_connection",
                        "connection$sessionNumber:0",
                        "address"
                    )
                ).first()
                val resultPort = Files.readAllLines(
                    Paths.get(
                        it.toString(),
                        "device",
                        "connection$sessionNumber:0",
                        "iscsi_connection",
                        "connection$sessionNumber:0",
                        "port"
                    )
                ).first()
                resultIqn == connection.IQN && "$resultIp:$resultPort" == connection.IPPort
            }
            // When no session matches, the !! throws a NullPointerException, which ConnectToTarget
            // turns into null.
            val pathToDevice = Paths.get(pathToSession!!.toString(), "device")
            val pathToTarget =
                pathToDevice.listDirectoryEntries().firstOrNull { it.name.startsWith("target") }
                    ?: throw ISCSIConnetionException(IScsiConnectionError.NO_LUNS)
            // A directory named "target3:0:0" gives index 3.
            val resIndex =
                pathToTarget.name.substringAfter("target").substringBefore(":").toInt()

            val lettersMap = mutableMapOf<Int, String>()
            // Entries look like "3:0:0:2", and the text after the last colon, 2, is taken as the
            // LUN.
            for (it in pathToTarget.listDirectoryEntries("$resIndex:*").sorted()) {
                val pathToBlock = Paths.get(it.toString(), "/block")
                val lun = it.toString().substringAfterLast(":").toInt()
                // Block device name is "sdX"; keep only the letters after "sd"
                val deviceLetter = if (pathToBlock.exists()) {
                    // A device named "sdb" gives "b", and "sdaa" gives "aa".
                    Files.list(pathToBlock).findFirst().get().name.substring(2)
                } else {
                    ""
                }
                lettersMap[lun] = deviceLetter
            }
            // Missing LUN numbers are filled with "", so LUNs 0 and 2 with letters b and c give
            // ["b", "", "c"]. An empty map makes max() throw, and ConnectToTarget then returns
            // null.
            val maxLun = lettersMap.keys.max()
            val resultLetters =
                (0..maxLun).map { lettersMap[it] ?: "" }.toTypedArray()
            return Pair(resIndex, resultLetters)
        }
    }

    /**
     * The LUN must be inside the array and have a letter. The channel takes its index from the
     * controller, and it is closed before throwing if its SCSI inquiry fails.
     */
    fun GetChannel(lun: Int, isSource: Boolean): IScsiChannel {
        if (_deviceLetters.size > lun && _deviceLetters[lun] != "") {
            val channel =  IScsiChannel(
                _controller,
                _controller.GetNextChannelIndex(),
                _deviceLetters[lun],
                isSource,
                _connection,
                lun,
                _index
            )
            if (channel.Disk().ScsiInquiry().IsNotOK()) {
                channel.Close()
                throw ISCSIConnetionException(IScsiConnectionError.LUN_IS_EMPTY)
            }
            return channel
        }
        throw ISCSIConnetionException(IScsiConnectionError.LUN_IS_EMPTY)
    }

    /**
     * Each slot holds the size in bytes of the LUN at that index. The value is the last
     * space-separated token of the lsblk line, and it is 0 when the /dev/sd device is absent.
     */
    fun GetLunsSizeInBytes(): LongArray {
        val result = LongArray(_deviceLetters.size)
        for (i in _deviceLetters.indices) {
            val path = Paths.get("/dev/sd" + _deviceLetters[i])
            result[i] = if (Files.exists(path)) {
                val res =
                    ShellHelper.RunShellCommand("lsblk -d -o NAME,SIZE -b | grep sd" + _deviceLetters[i])
                res.split(' ').last().replace("\n", "").toLong()
            } else {
                0
            }
        }
        return result
    }
}
