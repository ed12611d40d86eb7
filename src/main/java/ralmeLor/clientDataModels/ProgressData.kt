/*
 * Holds one progress snapshot: the log item count, a title, a running flag and an optional dialog.
 */
package ralmeLor.clientDataModels

import ralmeLor.progress.dialog.DialogData

data class ProgressData(val LogItemCount: Int, val Title: String, val IsRunning: Boolean, val Dialog: DialogData?) {
}
