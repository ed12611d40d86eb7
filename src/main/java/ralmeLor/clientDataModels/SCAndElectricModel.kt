/*
 * Coordinates a pause in a check. ShowDialog sets a waiting status with a message. WaitForResume
 * then blocks the calling thread until Resume restores the default status or the interactor
 * reports that it has stopped.
 */
package ralmeLor.clientDataModels

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

import ralmeLor.progress.ICheckInteractor

class SCAndElectricModel {

    val IsSkippedCheck = AtomicBoolean(false)
    val IsSkippedPort = AtomicBoolean(false)
    val IsSkippedSC = AtomicBoolean(false)
    var portName = ""


    var DialogStatus = SCAndElectricWaitStatus.default
        private set


    fun ShowDialog(message: String) {
        DialogStatus = SCAndElectricWaitStatus(true, message)
    }

    fun Resume() {
        DialogStatus = SCAndElectricWaitStatus.default
    }

    /**
     * Polls every 500 ms. If ShowDialog was not called first, the status is not waiting and the
     * method returns at once.
     */
    fun WaitForResume(interactor: ICheckInteractor) {
        runBlocking {
            while (DialogStatus.IsWaiting && !interactor.IsStopped) {
                delay(500)
            }
        }
    }
}
