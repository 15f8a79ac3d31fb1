/*
 * These tests cover identity handling through the Swan facade. Login and identify send a userLogin
 * event and adopt the CDID the backend returns. Logout flushes, sends userLogout and returns to
 * the generated CDID. enrichProfile and updateLocation feed the enrich-profile endpoint and later
 * events. loginAnswers scripts the backend's per-event answer, and loggedIn builds a logged-in
 * start state. Every identifier change reported to the listener is collected in changes, which the
 * tests compare by value and count. tearDown resets the singleton so the next test starts
 * uninitialised.
 */
package cx.swan.sdk

import cx.swan.sdk.TestBackend.Companion.initSwan
import cx.swan.sdk.TestBackend.Companion.json
import cx.swan.sdk.TestBackend.Companion.results
import cx.swan.sdk.TestBackend.Companion.waitUntil
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Identify / login, logout, profile enrichment and location. */
@RunWith(RobolectricTestRunner::class)
class SwanIdentityTest {
    private val backend = TestBackend()
    /**
     * A thread-safe list is used because identify reports changes from a background thread while
     * the test thread reads them.
     */
    private val changes = CopyOnWriteArrayList<SwanIdentifierChangedPayload>()

    @After
    fun tearDown() {
        Swan.resetForTests()
        backend.shutdown()
    }

    /** The backend maps every login to [cdid] and reports a switch. */
    private fun loginAnswers(cdid: String) {
        // Every event in a request is answered as a success with this CDID and a profile switch.
        backend.trackEvent = { body -> json(results(body) { """"success":true,"CDID":"$cdid","profileSwitched":true""" }) }
    }

    private fun loggedIn(): LoginResult {
        initSwan(backend)
        Swan.addSwanIdentifierChangedListener { changes += it }
        loginAnswers("cdid-alice")
        return runBlocking { Swan.login("alice", mapOf("plan" to "pro")) }
    }

    @Test
    fun loginMakesTheBackendCdidCurrentAndTellsTheListenerOnce() {
        // The result pairs the backend's CDID with whether the profile switched.
        assertEquals(LoginResult("cdid-alice", true), loggedIn())
        assertEquals("cdid-alice", Swan.getSwanIdentifier())
        assertEquals(listOf(SwanIdentifierChangedPayload("cdid-alice", SwanIdentifierChangedPayload.Source.IDENTIFY)), changes)
        val info = Swan.getDeviceInfo()!!
        // The generated CDID stays gen-1 while the current CDID and identifier take the login's
        // values.
        assertEquals(listOf("dev-1", "gen-1", "cdid-alice", "alice"),
            listOf(info.deviceId, info.generatedCDID, info.currentCDID, info.identifier))

        val call = backend.callsTo("/v2/trackEvent").single()
        assertEquals("/api/v2/trackEvent?appId=app-1", call.path)
        // A login goes out as a single non-batch request, unlike the batched sends of tracked
        // events.
        assertEquals(JsonPrimitive(false), call.json["isBatch"])
        val event = call.json["events"]!!.jsonArray.single().jsonObject
        assertEquals("userLogin", event["name"]!!.jsonPrimitive.content)
        assertEquals("gen-1", event["userId"]!!.jsonPrimitive.content)
        // The login event still carries the anonymous identity: userId is the generated CDID and
        // currentCDID is JSON null.
        assertEquals(JsonNull, event["currentCDID"])
        val data = event["data"]!!.jsonObject
        assertEquals("alice", data["identifier"]!!.jsonPrimitive.content)
        // Login properties are nested under profileData instead of being merged into data.
        assertEquals("pro", data["profileData"]!!.jsonObject["plan"]!!.jsonPrimitive.content)
        assertEquals(Swan.getCurrentSessionId(), data["sessionId"]!!.jsonPrimitive.content)

        // The same identifier again with a current CDID sends nothing and changes nothing.
        assertEquals(LoginResult("cdid-alice", false), runBlocking { Swan.login("alice") })
        // An empty identifier passed to identify is dropped without throwing, unlike login(""),
        // which throws.
        Swan.identify("")
        assertEquals(1, backend.callsTo("/v2/trackEvent").size)
        assertEquals(1, changes.size)

        // identify() runs in the background and applies the new CDID the same way.
        loginAnswers("cdid-bob")
        Swan.identify("bob")
        // identify returns before its request finishes, so the test waits for the second change.
        waitUntil("identify") { changes.size == 2 }
        assertEquals("cdid-bob", changes.last().swanIdentifier)
        assertEquals("cdid-bob", Swan.getSwanIdentifier())
    }

    @Test
    fun loginRefusesBadCallsAndAFailedRequestLeavesTheIdentityUnchanged() {
        // A login before init throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { Swan.login("alice") } }
        initSwan(backend)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { Swan.login("") } }
        Swan.addSwanIdentifierChangedListener { changes += it }

        backend.trackEvent = { json("down", code = 500) }
        // An HTTP 500 returns LoginResult(null, false) instead of throwing, and it changes neither
        // the identifier nor the listener.
        assertEquals(LoginResult(null, false), runBlocking { Swan.login("carol") })
        assertEquals("gen-1", Swan.getSwanIdentifier())
        assertNull(Swan.getDeviceInfo()!!.identifier)
        assertTrue(changes.isEmpty())
    }

    @Test
    fun aPushTokenSavedWhileIdentifyIsInFlightIsKept() {
        initSwan(backend)
        // The 700 ms body delay keeps the login in flight while the token is registered.
        backend.trackEvent = { body ->
            json(results(body) { """"success":true,"CDID":"cdid-alice","profileSwitched":true""" })
                .setBodyDelay(700, TimeUnit.MILLISECONDS)
        }
        runBlocking {
            // Running the login on IO leaves this coroutine free to register the token at the same
            // time.
            val login = async(kotlinx.coroutines.Dispatchers.IO) { Swan.login("alice") }
            Swan.registerFcmToken("token-1")
            waitUntil("token") { Swan.getFcmToken() == "token-1" }
            login.await()
        }
        // After a restart both the token and the identity are still stored.
        Swan.resetForTests()
        initSwan(backend)
        assertEquals("token-1", Swan.getFcmToken())
        // A reset followed by init acts as a restart. Both the token and the CDID are read back
        // from storage, so the identity write did not drop the token saved during it.
        assertEquals("cdid-alice", Swan.getSwanIdentifier())
    }

    @Test
    fun logoutFlushesFirstThenSendsUserLogoutAndReturnsToTheGeneratedCdid() {
        loggedIn()
        Swan.track("queued")
        // Success answers without a CDID field are used for the flush and the logout.
        backend.trackEvent = { body -> json(results(body) { """"success":true""" }) }

        val result = runBlocking { Swan.logoutForTests() }
        assertEquals("gen-1", result.getOrThrow().CDID)
        // The queued event goes out before userLogout, so logout flushes first.
        assertEquals(listOf("userLogin", "queued", "userLogout"), backend.eventNames())
        val logout = backend.events().last()
        assertEquals("cdid-alice", logout["userId"]!!.jsonPrimitive.content)
        // The logout event is still sent as the logged-in CDID, in both userId and currentCDID.
        assertEquals("cdid-alice", logout["currentCDID"]!!.jsonPrimitive.content)
        assertEquals("gen-1", Swan.getSwanIdentifier())
        assertNull(Swan.getDeviceInfo()!!.identifier)
        assertEquals(SwanIdentifierChangedPayload("gen-1", SwanIdentifierChangedPayload.Source.LOGOUT), changes.last())

        // Already anonymous: nothing is sent and nobody is told.
        assertEquals(null, runBlocking { Swan.logoutForTests() }.getOrThrow().CDID)
        // The event count stays at 3 and the change count at 2, so the second logout sent nothing
        // and told no one.
        assertEquals(3, backend.events().size)
        assertEquals(2, changes.size)
    }

    @Test
    fun logoutClearsTheIdentityEvenWhenTheRequestFails() {
        loggedIn()
        backend.trackEvent = { json("down", code = 500) }
        Swan.logout()
        waitUntil("logout") { changes.size == 2 }
        assertEquals(SwanIdentifierChangedPayload("gen-1", SwanIdentifierChangedPayload.Source.LOGOUT), changes.last())
        // The failed logout request still returns the identity to gen-1 and clears the current
        // CDID.
        assertEquals("gen-1", Swan.getSwanIdentifier())
        assertNull(Swan.getDeviceInfo()!!.currentCDID)
    }

    @Test
    fun withoutCredentialsLogoutFailsAndEnrichmentIsNotQueued() {
        // Registration fails, so no credentials are ever stored.
        backend.register = { json("no", code = 500) }
        initSwan(backend)
        // Without credentials, logout returns a failed Result instead of throwing.
        assertTrue(runBlocking { Swan.logoutForTests() }.isFailure)
        Swan.enrichProfile(mapOf("tier" to "gold"))
        Swan.updateLocation(1.0, 2.0)
        runBlocking { Swan.flushEnrichProfileForTests() }
        // Only the register call was made, so neither the enrichment nor the location reached the
        // backend.
        assertEquals(listOf("/api/v2/device/register?appId=app-1"), backend.calls.map { it.path })
        assertNull(Swan.getDeviceInfo()!!.location)
    }

    @Test
    fun enrichmentsArePostedInOrderWithTheCdidAndLocationAndFailedOnesStayQueued() {
        Swan.updateLocation(1.0, 2.0) // before init: ignored
        initSwan(backend)
        Swan.updateLocation(12.5, 77.5, 5.0)
        // The enrich-profile calls are answered with 503 here.
        backend.other = { json("down", code = 503) }
        // The caller's "CDID" value is replaced by the SDK's current CDID, as the loop below
        // checks.
        Swan.enrichProfile(mapOf("tier" to "gold", "CDID" to "forged"))
        Swan.enrichProfile(JsonObject(mapOf("age" to JsonPrimitive(30))))
        runBlocking { Swan.flushEnrichProfileForTests() }
        // One flush tries both enrichments, once each, and both stay queued after the 503.
        assertEquals(2, backend.callsTo("/v2/customer/enrich-profile").size)

        backend.other = { json("""{"success":true}""") }
        runBlocking { Swan.flushEnrichProfileForTests() }
        runBlocking { Swan.flushEnrichProfileForTests() }
        val sent = backend.callsTo("/v2/customer/enrich-profile").drop(2)
        // Two flushes produce only 2 more calls, so the first flush posted both and the second
        // found nothing left.
        assertEquals(2, sent.size)
        assertEquals("/api/v2/customer/enrich-profile?appId=app-1", sent[0].path)
        assertEquals("gold", sent[0].json["tier"]!!.jsonPrimitive.content)
        assertEquals("30", sent[1].json["age"]!!.jsonPrimitive.content)
        for (call in sent) {
            assertEquals("gen-1", call.json["CDID"]!!.jsonPrimitive.content)
            val location = call.json["location"]!!.jsonObject
            // The location from updateLocation is attached to every enrichment.
            assertEquals(listOf("12.5", "77.5", "5.0"), listOf("latitude", "longitude", "accuracy").map { location[it]!!.jsonPrimitive.content })
        }
    }

    @Test
    fun anUpdatedLocationIsStoredAndSentWithLaterEvents() {
        initSwan(backend)
        Swan.track("before")
        Swan.updateLocation(12.5, 77.5)
        Swan.track("after")
        Swan.flushBlockingForTests()
        val (before, after) = backend.events()
        // The event tracked before updateLocation has no location. The location applies only to
        // later events.
        assertNull(before["data"]!!.jsonObject["location"])
        val location = after["data"]!!.jsonObject["location"]!!.jsonObject
        assertEquals("12.5", location["latitude"]!!.jsonPrimitive.content)
        // With no accuracy given, the event carries JSON null and the stored location holds null.
        assertEquals(JsonNull, location["accuracy"])
        val stored = Swan.getDeviceInfo()!!.location!!
        assertEquals(listOf(12.5, 77.5), listOf(stored.latitude, stored.longitude))
        assertNull(stored.accuracy)
        // The SDK stamps the stored location with a positive timestamp.
        assertTrue(stored.timestamp > 0)
    }
}
