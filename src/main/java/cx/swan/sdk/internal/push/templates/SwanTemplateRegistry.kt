/*
 * Holds the registered notification templates, at most one per class, and returns the first one
 * whose canHandle accepts a type, so registration order decides which template wins.
 */
package cx.swan.sdk.internal.push.templates

import cx.swan.sdk.internal.push.templates.carousel.CarouselTemplate

internal object SwanTemplateRegistry {

    private val templates = mutableListOf<SwanNotificationTemplate>()

    @Volatile
    private var defaultsRegistered = false

    @Synchronized
    fun register(template: SwanNotificationTemplate) {
        // Registering a class again drops the old instance and appends the new one at the end.
        templates.removeAll { it::class == template::class }
        templates.add(template)
    }

    @Synchronized
    fun ensureDefaults() {
        if (defaultsRegistered) return
        if (templates.none { it.canHandle("carousel") }) {
            templates.add(CarouselTemplate())
        }
        defaultsRegistered = true
    }

    fun findTemplate(notificationType: String): SwanNotificationTemplate? = templates.firstOrNull { it.canHandle(notificationType) }

    @Synchronized
    internal fun clear() {
        templates.clear()
        defaultsRegistered = false
    }
}
