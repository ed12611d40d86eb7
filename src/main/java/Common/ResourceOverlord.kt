/*
 * Keeps one Resources per bundle name in a single current language, starting as "en", and serves
 * strings through them. GetString caches a bundle on first use, and Reload rebuilds every cached
 * entry on a language change.
 */
package common

object ResourceOverlord {
    //---Private---
    private var __Language = "en"
    private val __List = ArrayList<Resources>();

    private fun Add(resources: Resources) = __List.add(
        if (resources.language == __Language) resources
        else Resources(resources.bundleName, resources.classLoader, __Language)
    )


    //---Public---
    @Synchronized
    fun Reload(language: String) {
        if(__Language == language) return;
        __Language = language;

        __List.replaceAll { Resources(it.bundleName, it.classLoader, __Language) }
    }

    @Synchronized
    fun GetString(resources: Resources, key: String, vararg parameters: Any): String {
        // Lookup is by bundle name only, so a cached entry wins over the passed instance.
        val resource = __List.find { it.bundleName == resources.bundleName }
            ?: (if (resources.language == __Language) resources
            else Resources(resources.bundleName, resources.classLoader, __Language))
                .also { Add(it) }

        return resource.GetString(key, *parameters)
    }
}
