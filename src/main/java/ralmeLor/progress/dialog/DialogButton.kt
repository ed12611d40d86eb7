package ralmeLor.progress.dialog

// Кнопки которые может вернуть клиент.
enum class DialogButton { Yes, No, Repeat, StopCheck, Done, Fail }
