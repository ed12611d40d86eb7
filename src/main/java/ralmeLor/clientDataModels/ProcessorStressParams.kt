package ralmeLor.clientDataModels

/**
 * All fields default to 0, so the JVM also gets a no-argument constructor.
 */
class ProcessorStressParams(
        val temperature: Int = 0,
        val throttlePackageCount: Int = 0,
        val throttleCoreCount: Int = 0,
        val fan1Speed: Int = 0,
        val fan2Speed: Int = 0)
