package ralmeLor

import common.ResourceOverlord
import common.Resources

private val res = Resources("RalmeLor", RalmeLor::class.java.classLoader)

/**
 * Looks up the key in the RalmeLor bundle and passes the parameters through.
 */
fun GetString(key: String, vararg parameters: Any): String
    = ResourceOverlord.GetString(res,key, *parameters)
