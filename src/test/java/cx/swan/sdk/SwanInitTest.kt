/*
 * Exercises the SDK's start-up path against a local TestBackend under Robolectric: init, device
 * registration, stored credentials and the outcome listeners. Each test starts Swan, then checks
 * Swan.registrationState, the backend's recorded calls and listener counters. Swan keeps
 * process-wide state, so tearDown must reset it and stop the backend after each test, or one
 * test's registration would leak into the next.
 */
package cx.swan.sdk

import cx.swan.sdk.TestBackend.Companion.initSwan
import cx.swan.sdk.TestBackend.Companion.json
import cx.swan.sdk.internal.identity.RegistrationState
import cx.swan.sdk.internal.telemetry.TelemetryEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Configuring, initialising and registering. */
@RunWith(RobolectricTestRunner::class)
class SwanInitTest {
    private val backend = TestBackend()

    @After
    fun tearDown() {
        Swan.resetForTests()
        backend.shutdown()
    }

    @Test
    fun firstLaunchRegistersTheDeviceAndALaterLaunchUsesTheStoredCredentials() {
        var initialized = 0
        Swan.addInitializedListener { initialized++ }
        initSwan(backend)

        assertEquals(RegistrationState.Registered("dev-1", "gen-1"), Swan.registrationState.value)
        // Exactly one request, the v2 register call with the app id, shows init made no other
        // network call.
        assertEquals(listOf("/api/v2/device/register?appId=app-1"), backend.calls.map { it.path })
        assertTrue(Swan.isReady())
        assertTrue(Swan.isPushEnabled())
        assertFalse(Swan.isLocationEnabled)
        assertEquals(1, initialized)
        // Sticky replay: a listener added after the registration still hears it, and a late
        // initialized listener runs at once.
        val registered = mutableListOf<TelemetryEvent.DeviceRegistered>()
        Swan.addDeviceRegisteredListener { registered += it }
        assertEquals(listOf(TelemetryEvent.DeviceRegistered("dev-1", "gen-1")), registered)
        // The counter goes from 1 to 2 here because the initialized event is sticky and this
        // listener runs while being added.
        Swan.addInitializedListener { initialized++ }
        assertEquals(2, initialized)

        // A second init in the same process is ignored.
        Swan.initWithBaseUrl(RuntimeEnvironment.getApplication(), "other-app", backend.baseUrl)
        assertEquals(1, backend.calls.size)

        // Next launch: the stored credentials are used, without the network, before init returns.
        Swan.resetForTests()
        Swan.addInitializedListener { initialized++ }
        Swan.initWithBaseUrl(RuntimeEnvironment.getApplication(), "app-1", backend.baseUrl)
        assertEquals(RegistrationState.Registered("dev-1", "gen-1"), Swan.registrationState.value)
        assertEquals(3, initialized)
        assertEquals(1, backend.calls.size)
    }

    @Test
    fun aRefusedRegistrationEndsFailedAndTellsTheFailedListener() {
        // A 500 reply makes registration end Failed, and the error message is expected to carry
        // that status code.
        backend.register = { json("""{"success":false,"message":"no"}""", code = 500) }
        val failures = mutableListOf<TelemetryEvent.DeviceRegistrationFailed>()
        Swan.addDeviceRegistrationFailedListener { failures += it }
        var initialized = 0
        Swan.addInitializedListener { initialized++ }

        // Push off and location on, the reverse of the defaults in the first test, shows the flags
        // follow the config even when registration fails.
        initSwan(backend, SwanConfig.Builder().setPushNotificationsEnabled(false).setLocationEnabled(true).build())

        assertTrue(Swan.registrationState.value is RegistrationState.Failed)
        assertEquals(1, failures.size)
        assertTrue(failures[0].error.message!!.contains("500"))
        assertEquals(1, initialized)
        assertFalse(Swan.isReady())
        assertFalse(Swan.isPushEnabled())
        assertTrue(Swan.isLocationEnabled)
    }

    @Test
    fun anUnreachableBackendEndsFailed() {
        val url = backend.baseUrl
        // Stopping the server before init leaves an address with no listener, so the register call
        // fails to connect.
        backend.shutdown()
        Swan.initWithBaseUrl(RuntimeEnvironment.getApplication(), "app-1", url)
        // Registration finishes in the background here, so the test polls until the state leaves
        // Registering.
        TestBackend.waitUntil("registration") { Swan.registrationState.value !is RegistrationState.Registering }
        assertTrue(Swan.registrationState.value is RegistrationState.Failed)
    }
}
