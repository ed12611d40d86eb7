/*
 * Maps feature names to byte codes. Test uses the code -1.
 */
package drives.nvme

enum class NvmeAdminFeature(val Code: Byte) {
    PowerManagement(0x02),
    TemperatureThreshold(0x04),
    NumberOfQueues(0x07),
    Test(-1),
}
