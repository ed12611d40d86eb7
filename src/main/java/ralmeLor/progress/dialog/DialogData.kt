package ralmeLor.progress.dialog

import java.util.UUID

/**
 * copy() keeps the Id. Omitting Id generates a fresh random UUID.
 */
data class DialogData (
    // Тип диалога.
    val Type: DialogType,
    // Текстовое сообщение пользователю.
    val Message: String = "",
    // Объект с настройками для данного диалога (зависит от DialogType)
    val SpecificData: Any = Any(),
    val Id: UUID = UUID.randomUUID()
)
