package ralmeLor.progress.dialog

/**
 * SpecificResult is untyped, so callers cast it to suit the dialog.
 */
class DialogAnswer(val ClickedButton: DialogButton, val SpecificResult: Any)
