package ralmeLor.progress.dialog

// Типы диалогов для клиента.
enum class DialogType {
    Info, InfoWithStopButton, Question, OperationLEDs, QuestionWithRepeat,
    PortsSelection, ScAndElectric,
    SubLogInfo, CpuStressTest,
    CloseSubLog, // просто закрыть лог вставки.
    ExtpataDeviceNotFound,
}
