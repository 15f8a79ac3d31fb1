package cx.swan.sdk

import cx.swan.sdk.internal.identity.RegistrationState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SwanInitTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        Swan.resetForTests()
        server.shutdown()
    }

    @Test
    fun firstLaunchRegistersTheDevice() {
        server.enqueue(
            MockResponse().setBody(
                """{"success":true,"message":"ok","deviceId":"dev-1","generatedCDID":"cdid-1"}""",
            ),
        )
        Swan.initWithBaseUrl(RuntimeEnvironment.getApplication(), "app-1", server.url("/api").toString())

        val state = runBlocking {
            withTimeout(10_000) { Swan.registrationState.first { it !is RegistrationState.Registering } }
        }
        assertEquals(RegistrationState.Registered("dev-1", "cdid-1"), state)
        assertEquals("/api/v2/device/register?appId=app-1", server.takeRequest().path)
        assertTrue(Swan.isReady())
    }
}
