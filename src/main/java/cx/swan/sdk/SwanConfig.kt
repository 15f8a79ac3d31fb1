/*
 * Holds the SDK's immutable settings, made either directly with named defaults or step by step
 * through the mutable Builder, whose defaults match the constructor's. Only the production flag
 * decides which of the two base URLs effectiveBaseUrl returns.
 */
package cx.swan.sdk

import kotlin.jvm.JvmField

/**
 * SDK configuration bundle.
 */
data class SwanConfig(
    val debug: Boolean = false,
    val production: Boolean = true,
    val pushNotifications: PushNotificationsConfig = PushNotificationsConfig.DEFAULT,
    val location: LocationConfig = LocationConfig.DEFAULT,
) {

    /** API base URL implied by [production]. Internal — not part of the public contract. */
    internal val effectiveBaseUrl: String
        get() = if (production) PROD_BASE_URL else DEV_BASE_URL

    /**
     * Each setter returns this builder for chaining, and each build call copies the current values
     * into a new config, so later setter calls leave configs already built unchanged.
     */
    class Builder {
        private var debug: Boolean = false
        private var production: Boolean = true
        private var pushNotifications: PushNotificationsConfig =
            PushNotificationsConfig.DEFAULT
        private var location: LocationConfig = LocationConfig.DEFAULT

        fun setDebug(enabled: Boolean) = apply { this.debug = enabled }
        fun setProduction(enabled: Boolean) = apply { this.production = enabled }
        /**
         * Discards any config given earlier to setPushNotifications and builds one from the flag
         * alone; whichever of the two setters runs last wins.
         */
        fun setPushNotificationsEnabled(enabled: Boolean) = apply {
            this.pushNotifications = PushNotificationsConfig(enabled)
        }

        fun setPushNotifications(config: PushNotificationsConfig) = apply {
            this.pushNotifications = config
        }

        /**
         * The same last-call-wins rule applies between the two location setters.
         */
        fun setLocationEnabled(enabled: Boolean) = apply {
            this.location = LocationConfig(enabled)
        }

        fun setLocation(config: LocationConfig) = apply { this.location = config }

        fun build(): SwanConfig = SwanConfig(
            debug = debug,
            production = production,
            pushNotifications = pushNotifications,
            location = location,
        )
    }

    companion object {
        @JvmField val DEFAULT: SwanConfig = SwanConfig()
        const val PROD_BASE_URL: String = "https://click.analytics-vendor.example/api"
        const val DEV_BASE_URL: String = "https://click-dev.analytics-vendor.example/api"
    }
}
