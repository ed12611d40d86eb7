package ralmeLor.settings

import ralmeLor.GetString

/**
 * ExceptedName defaults to the localized unknown-device name from GetString.
 */
data class PortSettings(
    //Минимальная скорость чтения
    val MinReadSpeed:Int,
    //Минимальная скорость записи
    val MinWriteSpeed: Int,
    //Ожидаемое имя устройства
    val ExceptedName: String = GetString("UnknownDevice.Name"))
