package ralmeLor.clientDataModels

/**
 * All fields default to 0, so the JVM also gets a no-argument constructor.
 */
class ProcessorStressParams(
        val Temperature: Int = 0,
        val ThrottlePackageCount: Int = 0,
        val ThrottleCoreCount: Int = 0,
        val Fan1Speed: Int = 0,
        val Fan2Speed: Int = 0)
