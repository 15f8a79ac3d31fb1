/*
 * Covers the notification permission request and the FCM token's trip from the messaging service
 * to the backend's push-subscription endpoint. requestPermission runs the suspending request on a
 * background dispatcher and keeps idling the main looper, because the request's fragment and
 * result both need the main thread while the test thread waits. Token tests poll with waitUntil
 * because subscription calls finish off the test thread, and they read the recorded calls' JSON
 * bodies to check the status, CDID and token sent. tearDown resets Swan and stops the backend so
 * token and registration state do not carry over.
 */
package cx.swan.sdk

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import cx.swan.sdk.TestBackend.Companion.initSwan
import cx.swan.sdk.TestBackend.Companion.json
import cx.swan.sdk.TestBackend.Companion.waitUntil
import cx.swan.sdk.internal.identity.RegistrationState
import cx.swan.sdk.internal.push.PermissionRequestFragment
import cx.swan.sdk.internal.push.PushLifecycleEvent
import cx.swan.sdk.internal.push.fcm.SwanMessagingService
import cx.swan.sdk.internal.telemetry.TelemetryEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Notification permission and the push token. */
@RunWith(RobolectricTestRunner::class)
class SwanPushTokenTest {
    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        Swan.resetForTests()
        backend.shutdown()
    }

    /** Runs the suspending request off the main thread while the main looper serves the fragment. */
    private fun requestPermission(answer: (Activity) -> Unit): Boolean {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Swan.setCurrentActivity(activity)
        // Dispatchers.Default keeps the request off the main thread; awaiting it on the main
        // thread would block the looper that must deliver its result.
        val pending = CoroutineScope(Dispatchers.Default).async { Swan.requestNotificationPermission() }
        waitUntil("permission request") {
            shadowOf(Looper.getMainLooper()).idle()
            // Stops once an activity-for-result start is recorded, meaning the permission dialog
            // is up, or once the request has already finished without one.
            shadowOf(activity).peekNextStartedActivityForResult() != null || pending.isCompleted
        }
        // A request that already finished started no activity, so there is nothing to answer.
        if (!pending.isCompleted) answer(activity)
        waitUntil("permission result") { shadowOf(Looper.getMainLooper()).idle(); pending.isCompleted }
        return runBlocking { pending.await() }
    }

    private fun answerPermission(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Granting in the shadow as well makes later permission checks agree with the result
        // delivered below.
        if (granted) shadowOf(app).grantPermissions(PERMISSION)
        shadowOf(activity).receiveResult(
            request.intent, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(PERMISSION))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)),
        )
    }

    @Test
    fun thePermissionRequestIsShownThroughTheActivityAndItsOutcomeIsHeard() {
        initSwan(backend)
        // Notifications are switched off so the app starts without permission and both outcomes
        // can be seen.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val heard = mutableListOf<PushLifecycleEvent>()
        Swan.addPushLifecycleListener { heard += it }
        assertFalse(Swan.hasNotificationPermission())

        assertFalse(requestPermission { answerPermission(it, granted = false) })
        assertTrue(requestPermission { answerPermission(it, granted = true) })
        assertEquals(listOf(PushLifecycleEvent.permissionDenied, PushLifecycleEvent.permissionGranted), heard)

        // Without an Activity the request does not hang: it is denied at once.
        Swan.setCurrentActivity(null)
        // This call is not run off the main thread; with no Activity it is expected to return at
        // once rather than wait on the looper.
        assertFalse(runBlocking { Swan.requestNotificationPermission() })
        assertEquals(PushLifecycleEvent.permissionDenied, heard.last())

        // Two requests pending at once, even with one callback, each get their own outcome.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcomes = mutableListOf<Boolean>()
        val callback: (Boolean) -> Unit = { outcomes += it }
        // Each issue call returns a nonce that the fragment expects back as the request code, so
        // the two pending requests can be told apart.
        val nonces = List(2) { PermissionRequestFragment.issue(activity, PERMISSION, callback) }
        shadowOf(Looper.getMainLooper()).idle()
        val answers = listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        // Fragment i gets nonce i and answer i, so denied then granted must come back as [false,
        // true], in that order.
        activity.fragmentManager.fragments.zip(nonces).forEachIndexed { i, (fragment, nonce) ->
            fragment.onRequestPermissionsResult(nonce, arrayOf(PERMISSION), intArrayOf(answers[i]))
        }
        assertEquals(listOf(false, true), outcomes)
    }

    @Test
    fun aTokenFromFcmIsSubscribedStoredAndReportedAndUnsubscribeRevokesIt() {
        initSwan(backend)
        val registered = CopyOnWriteArrayList<String>()
        Swan.addPushTokenRegisteredListener { registered += it.token }
        val refreshed = CopyOnWriteArrayList<String>()
        Swan.addPushTokenRefreshListener { refreshed += it.token }
        assertFalse(Swan.isPushReady())

        // onNewToken is the entry point FCM itself calls; the subscription it starts finishes
        // asynchronously, hence the wait below.
        Robolectric.buildService(SwanMessagingService::class.java).create().get().onNewToken("token-1")
        waitUntil("subscription") { registered.isNotEmpty() }
        assertTrue(Swan.isPushReady())
        assertEquals("token-1", Swan.getFcmToken())
        assertEquals(listOf("token-1"), registered)
        assertEquals(listOf("token-1"), refreshed)
        val subscribe = backend.callsTo("/device/push-subscription").single()
        assertEquals("/api/device/push-subscription?appId=app-1", subscribe.path)
        // The subscribe body has status "updated", the CDID gen-1 that registration handed out,
        // and the token inside a subscription object.
        assertEquals("updated", subscribe.json["status"]!!.jsonPrimitive.content)
        assertEquals("gen-1", subscribe.json["CDID"]!!.jsonPrimitive.content)
        assertEquals("token-1",
            subscribe.json["subscription"]!!.jsonObject["pushNotificationToken"]!!.jsonPrimitive.content)

        Swan.registerFcmToken("token-2")
        waitUntil("second token") { Swan.getFcmToken() == "token-2" }
        // A second token makes a second subscription call; the count is 2 once the new token is
        // stored.
        assertEquals(2, backend.callsTo("/device/push-subscription").size)

        Swan.unsubscribePush()
        // Unsubscribing makes a third call, status "revoked" with no subscription object, then
        // clears the stored token.
        waitUntil("revocation") { backend.callsTo("/device/push-subscription").size == 3 }
        waitUntil("token cleared") { Swan.getFcmToken() == null }
        val revoke = backend.callsTo("/device/push-subscription").last()
        assertEquals("revoked", revoke.json["status"]!!.jsonPrimitive.content)
        assertNull(revoke.json["subscription"])
        assertFalse(Swan.isPushReady())

        // A rotated token is still subscribed and kept when the service stops during the request.
        val answer = CountDownLatch(1)
        // Every reply served through other now waits on the latch for up to five seconds, which
        // holds the rotated token's request open.
        backend.other = { answer.await(5, TimeUnit.SECONDS); json("""{"success":true}""") }
        val service = Robolectric.buildService(SwanMessagingService::class.java).create()
        service.get().onNewToken("token-3")
        waitUntil("rotated token sent") { backend.callsTo("/device/push-subscription").size == 4 }
        // The service is destroyed while its request is still blocked; the latch is released only
        // afterwards, so the token must outlive the service that received it.
        service.destroy()
        answer.countDown()
        waitUntil("rotated token kept") { Swan.getFcmToken() == "token-3" }
    }

    @Test
    fun aTokenThatArrivesBeforeRegistrationIsSentAfterIt() {
        // A one-second delay on the register reply keeps the SDK in Registering while the token
        // arrives.
        backend.register = {
            json("""{"success":true,"message":"ok","deviceId":"dev-1","generatedCDID":"gen-1"}""")
                .setBodyDelay(1_000, TimeUnit.MILLISECONDS)
        }
        Swan.initWithBaseUrl(app, "app-1", backend.baseUrl)
        val failures = CopyOnWriteArrayList<TelemetryEvent.PushTokenRegistrationFailed>()
        Swan.addPushTokenRegistrationFailedListener { failures += it }
        Swan.registerFcmToken("early-token")
        // A token that arrives before registration first reports a failure, and is held rather
        // than lost.
        waitUntil("parked") { failures.isNotEmpty() }

        waitUntil("sent after registration") { Swan.getFcmToken() == "early-token" }
        // Registration ends after the drain; waiting keeps it from finishing into the next test.
        waitUntil("registered") { Swan.registrationState.value is RegistrationState.Registered }
        // The register call comes first and the push subscription only after it, with query
        // strings stripped for the comparison.
        assertEquals(listOf("/api/v2/device/register", "/api/device/push-subscription"),
            backend.calls.map { it.path.substringBefore('?') })
    }

    @Test
    fun requestFcmTokenFailsCleanlyBeforeInitWhenDisabledAndWithoutPlayServices() {
        // Before init the call returns a failed Result with an IllegalStateException rather than
        // throwing.
        assertTrue(runBlocking { Swan.requestFcmToken() }.exceptionOrNull() is IllegalStateException)

        initSwan(backend)
        val failures = CopyOnWriteArrayList<TelemetryEvent.PushTokenRegistrationFailed>()
        Swan.addPushTokenRegistrationFailedListener { failures += it }
        // Firebase is not set up and Google Play services are not here: no token can be had.
        val error = runBlocking { Swan.requestFcmToken() }.exceptionOrNull()
        // The failure is Firebase's own, not a class missing from the build.
        assertTrue("$error", error is IllegalStateException && "FirebaseApp" in error.message.orEmpty())
        // The same error object given to the caller is passed to the failure listener, once.
        assertEquals(listOf(error), failures.map { it.error })
        assertNull(Swan.getFcmToken())
        assertTrue(backend.callsTo("/device/push-subscription").isEmpty())

        Swan.resetForTests()
        initSwan(backend, SwanConfig.Builder().setPushNotificationsEnabled(false).build())
        // With push disabled in the config, the failure's message is "Push disabled".
        assertEquals("Push disabled", runBlocking { Swan.requestFcmToken() }.exceptionOrNull()?.message)
    }

    private companion object {
        const val PERMISSION = "android.permission.POST_NOTIFICATIONS"
    }
}
