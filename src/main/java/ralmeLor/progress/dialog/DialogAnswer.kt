package ralmeLor.progress.dialog

/**
 * specificResult is untyped, so callers cast it to suit the dialog.
 */
class DialogAnswer(val clickedButton: DialogButton, val specificResult: Any)
