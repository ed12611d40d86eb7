/*
 * Connects to iSCSI targets and exposes their LUNs as channels of an ATA-style controller.
 * Connecting rewrites the CHAP settings in the iscsid configuration, runs a sendtargets discovery
 * against the portal, and then logs in through IScsiTarget. Mapped LUNs become IScsiChannel
 * entries in the inherited __Channels list, and each takes one of the three slots in
 * mappedIndexes. The targets set records every portal/IQN pair logged into, and CleanUp logs out
 * any pair that no channel still uses, so mapping, unmapping and size queries all end with that
 * pass. Most public methods are synchronized on the controller, so the shared list, slots and set
 * change one call at a time.
 */
package iscsi

import DalmeTix.ATAChannel
import DalmeTix.ATAController
import Common.Helper
import Common.ShellHelper
import java.nio.file.Files
import java.nio.file.Paths

class IScsiController : ATAController(2, "iSCSI controller", "iSCSI controller") {
    companion object {
        private val DISCOVERY = "iscsiadm -m discovery --type sendtargets --portal %s --discover"
        private val UMOUNT_ALL = "iscsiadm -m session -u"
        private val CHAP_SECRET_FILE_PATH = "/etc/iscsi/iscsid.conf"
        private val MAXIMUM_ISCSI_CHANNELS = 3

        /**
         * Reads the whole configuration file and handles login and discovery CHAP separately. For
         * each, it either uncomments the authmethod, username and password lines and sets the
         * username and password values, or comments all three out. The authmethod value itself is
         * never changed, only uncommented.
         */
        private fun SetCHAP(connection: IScsiConnection) {
            // A non-empty username alone turns CHAP on; the password is written as given, even if
            // empty.
            val isChapOnLogin = connection.LoginUsername.length > 0
            val isChapOnDiscovery = connection.DiscoveryUsername.length > 0

            val path = Paths.get(CHAP_SECRET_FILE_PATH)
            val fileLines = Files.readAllLines(path)

            //Login CHAP
            val loginCHAPLineNumber = fileLines.indexOfFirst { it.contains("node.session.auth.authmethod = ") }
            val loginUserNameLineNumber = fileLines.indexOfFirst { it.contains("node.session.auth.username = ") }
            val loginPasswordLineNumber = fileLines.indexOfFirst { it.contains("node.session.auth.password = ") }
            if (isChapOnLogin) {
                if (fileLines[loginCHAPLineNumber].startsWith("#"))
                    fileLines[loginCHAPLineNumber] = fileLines[loginCHAPLineNumber].substring(1)
                if (fileLines[loginUserNameLineNumber].startsWith("#"))
                    fileLines[loginUserNameLineNumber] = fileLines[loginUserNameLineNumber].substring(1)
                if (fileLines[loginPasswordLineNumber].startsWith("#"))
                    fileLines[loginPasswordLineNumber] = fileLines[loginPasswordLineNumber].substring(1)
                // replaceAfter keeps the text up to and including the first " = " and replaces the
                // rest, so "node.session.auth.username = old" with LoginUsername "u" becomes
                // "node.session.auth.username = u".
                fileLines[loginUserNameLineNumber] = fileLines[loginUserNameLineNumber].replaceAfter(" = ", connection.LoginUsername)
                fileLines[loginPasswordLineNumber] = fileLines[loginPasswordLineNumber].replaceAfter(" = ", connection.LoginPassword)
            } else {    //need to make comment
                if (!fileLines[loginCHAPLineNumber].startsWith("#"))
                    // A '#' is added only when absent, so repeated calls without CHAP leave a
                    // single '#'. Uncommenting above strips only one leading character.
                    fileLines[loginCHAPLineNumber] = '#' + fileLines[loginCHAPLineNumber]
                if (!fileLines[loginUserNameLineNumber].startsWith("#"))
                    fileLines[loginUserNameLineNumber] = '#' + fileLines[loginUserNameLineNumber]
                if (!fileLines[loginPasswordLineNumber].startsWith("#"))
                    fileLines[loginPasswordLineNumber] = '#' + fileLines[loginPasswordLineNumber]
            }

            //Discovery CHAP
            val dicoveryCHAPLineNumber = fileLines.indexOfFirst { it.contains("discovery.sendtargets.auth.authmethod = ") }
            val dicoveryUserNameLineNumber = fileLines.indexOfFirst { it.contains("discovery.sendtargets.auth.username = ") }
            val dicoveryPasswordLineNumber = fileLines.indexOfFirst { it.contains("discovery.sendtargets.auth.password = ") }
            if (isChapOnDiscovery) {
                if (fileLines[dicoveryCHAPLineNumber].startsWith("#"))
                    fileLines[dicoveryCHAPLineNumber] = fileLines[dicoveryCHAPLineNumber].substring(1)
                if (fileLines[dicoveryUserNameLineNumber].startsWith("#"))
                    fileLines[dicoveryUserNameLineNumber] = fileLines[dicoveryUserNameLineNumber].substring(1)
                if (fileLines[dicoveryPasswordLineNumber].startsWith("#"))
                    fileLines[dicoveryPasswordLineNumber] = fileLines[dicoveryPasswordLineNumber].substring(1)
                fileLines[dicoveryUserNameLineNumber] = fileLines[dicoveryUserNameLineNumber].replaceAfter(" = ", connection.DiscoveryUsername)
                fileLines[dicoveryPasswordLineNumber] = fileLines[dicoveryPasswordLineNumber].replaceAfter(" = ", connection.DiscoveryPassword)
            } else {    //need to make comment
                if (!fileLines[dicoveryCHAPLineNumber].startsWith("#"))
                    fileLines[dicoveryCHAPLineNumber] = '#' + fileLines[dicoveryCHAPLineNumber]
                if (!fileLines[dicoveryUserNameLineNumber].startsWith("#"))
                    fileLines[dicoveryUserNameLineNumber] = '#' + fileLines[dicoveryUserNameLineNumber]
                if (!fileLines[dicoveryPasswordLineNumber].startsWith("#"))
                    fileLines[dicoveryPasswordLineNumber] = '#' + fileLines[dicoveryPasswordLineNumber]
            }

            // The root filesystem is writable only around the write, and the finally block returns
            // it to read-only even when the write throws.
            Helper.RemountRootRW()
            try {
                Files.write(Paths.get(CHAP_SECRET_FILE_PATH), fileLines)
            } finally {
                Helper.RemountRootRO()
            }
        }
    }

    //used [Index of the i_scsi channel]
    private var mappedIndexes = BooleanArray(MAXIMUM_ISCSI_CHANNELS)
    //Used [IPPort, IQN]
    private val targets = LinkedHashSet<Pair<String, String>>()

    /**
     * At construction, Clear logs out all sessions and resets the slots and target set, so the
     * controller starts with no iSCSI state.
     */
    init {
        Clear()
    }

    /**
     * Logs in only to read the LUN sizes. The finally CleanUp logs the target out again unless a
     * mapped channel still uses that portal and IQN. A null target gives an empty array.
     */
    @Synchronized
    fun GetLunsSizeInBytes(connection: IScsiConnection): LongArray {
        try {
            val target = ConnectToTarget(connection)
            return target?.GetLunsSizeInBytes() ?: LongArray(0)
        } finally {
            CleanUp()
        }
    }

    //Map a lun by i_scsi channel
    //Return the IScsiChannel or existing channel.
    @Synchronized
    fun MapLun(connection: IScsiConnection, lun: Int, isSource: Boolean): IScsiChannel? {
        // The size check runs its own discovery, login and logout before the second connect below.
        // With luns [1048576, 0], lun 1 fails as empty, and lun 2 fails because the size 2 is not
        // greater than 2.
        val luns = GetLunsSizeInBytes(connection)
        if (luns.size <= lun)
            throw ISCSIConnetionException(IScsiConnectionError.LUN_IS_EMPTY)
        if (luns[lun] <= 0) {
            throw ISCSIConnetionException(IScsiConnectionError.LUN_IS_EMPTY)
        }

        // An existing channel for the same portal, IQN and LUN is returned as is, whatever
        // isSource is.
        val findChannel = __Channels.filterIsInstance<IScsiChannel>().firstOrNull {
            it.connection.IPPort == connection.IPPort
                    && it.connection.IQN == connection.IQN
                    && it.lun == lun
        }
        if (findChannel != null) {
            return findChannel
        }

        try {
            val target = ConnectToTarget(connection)
            val newChannel = target?.GetChannel(lun, isSource)
            if (newChannel != null) {
                __Channels.add(newChannel)
                // The channel's Index() is used directly as the slot, so it must be below
                // MAXIMUM_ISCSI_CHANNELS or this access throws.
                mappedIndexes[newChannel.Index().toInt()] = true
            }
            return newChannel
        } finally {
            // When no channel was created, this logs the target out again.
            CleanUp()
        }
    }

    @Synchronized
    fun UnmapLun(IPPort: String, IQN: String, lun: Int): IScsiChannel? {
        val findChannel = __Channels.filterIsInstance<IScsiChannel>().firstOrNull {
            it.connection.IPPort == IPPort && it.connection.IQN == IQN && it.lun == lun
        }
        findChannel?.Close()

        if (findChannel != null) {
            mappedIndexes[findChannel.Index().toInt()] = false
            __Channels.remove(findChannel)
        }
        CleanUp()
        return findChannel
    }

    //IScsiTarget and channel that belong to it are enabling after this method.
    private fun ConnectToTarget(connection: IScsiConnection): IScsiTarget? {
        DiscoveryTargets(connection)

        // The pair is recorded before login so that a later CleanUp can log it out. Because
        // targets is a set, repeated connects keep one entry.
        targets.add(Pair(connection.IPPort, connection.IQN))

        return IScsiTarget.ConnectToTarget(this,connection)
    }

    /**
     * Failures are recognised only by substrings in the command output, and network errors are
     * checked before the authentication error. On success it returns the last space-separated
     * field of each line starting with the portal, so "<IPPort>,1 tgt" yields "tgt".
     */
    fun DiscoveryTargets(connection: IScsiConnection): Array<String> {
        // The CHAP lines are rewritten first so that the discovery command runs with this
        // connection's credentials.
        SetCHAP(connection)
        val discoveryCommand = String.format(DISCOVERY, connection.IPPort)

        val lines = ShellHelper.RunShellCommand(discoveryCommand)
        if (lines.contains("Connection refused") ||
                lines.contains("No route to host") ||
                lines.contains("Network is unreachable") ||
                lines.contains("timed out") ||
                lines.contains("No portals found")) {
            throw ISCSIConnetionException(IScsiConnectionError.NO_PORTAL)
        }
        if (lines.contains("Login failed to authenticate with target "))
            throw ISCSIConnetionException(IScsiConnectionError.DISCOVERY_CHAP_WRONG)
        return lines.split("\n")
            .filter { it.startsWith(connection.IPPort) }
            .map { it.substringAfterLast(' ') }
            .filter { it != "" }
            .toTypedArray()
    }

    @Synchronized
    fun GetNextChannelIndex(): Byte {
        // With slots [true, false, true] this returns 1. With all three true it throws.
        val isBusy = mappedIndexes.all { it }
        if (isBusy)
            throw IndexOutOfBoundsException("All ISCSI channels are busy")

        return mappedIndexes.indexOfFirst { !it }.toByte()
    }

    //Get channel by index of I_SCSI device.
    @Synchronized
    override fun ChannelByGpioIndex(gpioIndex: Int): ATAChannel? {
        // Matches any channel in __Channels, not only iSCSI ones.
        return __Channels.firstOrNull { it.Index().toInt() == gpioIndex }
    }

    @Synchronized
    fun Clear() {
        ShellHelper.RunShellCommand(UMOUNT_ALL)
        // A copy is iterated because UnmapLun removes entries from __Channels.
        __Channels.filterIsInstance<IScsiChannel>().toList().forEach {
            UnmapLun(it.connection.IPPort, it.connection.IQN, it.lun)
        }

        // This also drops any channels that are not iSCSI channels.
        __Channels.clear()
        for (i in 0 until mappedIndexes.count()) {
            mappedIndexes[i] = false
        }

        targets.clear()
    }

    //Log out target if no channels belongs to it.
    private fun CleanUp() {
        // A copy is iterated because matching pairs are removed inside the loop.
        for (pair in targets.toList()) {
            val ipPort = pair.first
            val iqn = pair.second

            val anyMatch = __Channels.filterIsInstance<IScsiChannel>().any {
                it.connection.IPPort == ipPort
                        && it.connection.IQN == iqn
            }
            if (!anyMatch) {
                IScsiTarget.UnLoginTarget(ipPort, iqn)
                targets.remove(pair)
            }
        }
    }
}
