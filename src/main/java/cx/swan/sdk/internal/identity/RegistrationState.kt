/*
 * Models device registration as a closed set of four states: two stateless singletons, plus
 * Registered and Failed carrying their data.
 */
package cx.swan.sdk.internal.identity

/**
 * Lifecycle states of the device registration.
 *
 * @internal
 */
sealed class RegistrationState {
    data object Uninitialized : RegistrationState()
    data object Registering   : RegistrationState()
    /**
     * Being a data class, two Registered values with equal deviceId and generatedCDID compare
     * equal.
     */
    data class Registered(
        val deviceId: String,
        val generatedCDID: String,
    ) : RegistrationState()
    data class Failed(val cause: Throwable) : RegistrationState()
}
