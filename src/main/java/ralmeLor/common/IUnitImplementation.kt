/*
 * Groups the product version with the GPIO, controllers and network parts of one unit.
 */
package ralmeLor.common

interface IUnitImplementation {
    val productVersion: String

    val GPIO: IGpio
    val controllers: IControllersContainer
    val network: IUnitNetwork
}
