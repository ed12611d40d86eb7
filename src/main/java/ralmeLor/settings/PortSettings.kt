package ralmeLor.settings

import ralmeLor.GetString

/**
 * exceptedName defaults to the localized unknown-device name from GetString.
 */
data class PortSettings(
    //Минимальная скорость чтения
    val read:Int,
    //Минимальная скорость записи
    val write: Int,
    //Ожидаемое имя устройства
    val exceptedName: String = GetString("UnknownDevice.Name"))
