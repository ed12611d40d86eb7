/*
 * Holds the device and controller names and builds their paths by plain concatenation, for example
 * "nvme0n1" gives "/dev/nvme0n1".
 */
package drives.nvme

class NvmeSysfsDevice(
	val DeviceLetters: String,
	val ControllerLetters: String,
	val PciDeviceName: String,
    val IsBootDevice: Boolean
) {
	companion object {
		const val PATH_TO_DEVICE_FOLDER = "/dev/"
	}

	val DevicePath get() = PATH_TO_DEVICE_FOLDER + DeviceLetters
	val ControllerDevicePath get() = PATH_TO_DEVICE_FOLDER + ControllerLetters
}
