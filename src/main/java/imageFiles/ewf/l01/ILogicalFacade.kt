/*
 * Gives access to the root directory of a logical image.
 */
package imageFiles.ewf.l01

interface ILogicalFacade {
    fun GetRootDirectory(): ILogicalImagingTargetContainer
}
