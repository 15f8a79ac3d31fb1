/*
 * These tests drive the event pipeline below the Swan facade. An EventTracker sends through a
 * SQLite-backed DurableEventQueue to a TestBackend, and the credentials are saved up front so no
 * registration step runs. Each test scripts the backend's trackEvent answer, tracks an event and
 * flushes under runBlocking. It then reads the queue rows as status/retry-count pairs and the
 * tracker's last scheduled retry delay. The config sits in an AtomicReference that both the
 * queue's provider and the tracker read, so a test can raise maxRetries partway through.
 */
package cx.swan.sdk

import cx.swan.sdk.TestBackend.Companion.json
import cx.swan.sdk.TestBackend.Companion.results
import cx.swan.sdk.internal.events.EventConfig
import cx.swan.sdk.internal.events.EventEnrichment
import cx.swan.sdk.internal.events.EventTracker
import cx.swan.sdk.internal.events.SessionManager
import cx.swan.sdk.internal.queue.DurableEventQueue
import cx.swan.sdk.internal.queue.QueueStatus
import cx.swan.sdk.internal.queue.SqliteQueueStore
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.storage.InMemoryKeyValueStore
import cx.swan.sdk.internal.storage.SwanCredentials
import cx.swan.sdk.internal.transport.RetryAfter
import cx.swan.sdk.internal.transport.SwanHttpClient
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The queue, retry, backoff, Retry-After and session rules that tracking and flushing rest on. */
@RunWith(RobolectricTestRunner::class)
class EventQueueRulesTest {
    private val backend = TestBackend()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val credentials = CredentialsStore(InMemoryKeyValueStore()).apply {
        // The credentials are stored before the queue and tracker are built, so both find them in
        // place from the start.
        save(SwanCredentials("app-1", "dev-1", "gen-1", null))
    }
    private val sessions = SessionManager(InMemoryKeyValueStore())
    // A long base delay keeps the scheduled retry timer from firing during a test.
    private val config = AtomicReference(EventConfig(maxRetries = 2, retryBaseDelayMs = 60_000))
    private val queue = DurableEventQueue(
        store = SqliteQueueStore.fromContext(RuntimeEnvironment.getApplication()),
        credentialsStore = credentials,
        sessionManager = sessions,
        deviceInfoProvider = { EventEnrichment.DeviceInfo.fromBuild() },
        configProvider = { config.get() },
    )
    /**
     * Every request this tracker makes carries dev-1 as its device-id header.
     */
    private val tracker = EventTracker(
        appId = "app-1", baseUrl = backend.baseUrl, sdkVersion = "test", client = SwanHttpClient { "dev-1" },
        credentialsStore = credentials, sessionManager = sessions, configRef = config, scope = scope,
        durableQueue = queue,
    )

    @After
    fun tearDown() {
        // The scope is cancelled first, which stops the tracker's coroutines before the queue they
        // write to and the backend they call are closed.
        scope.cancel()
        queue.close()
        backend.shutdown()
    }

    /**
     * This gives one status/retry-count pair per stored row. Rows removed after a successful send
     * do not appear.
     */
    private fun statuses() = queue.snapshotAll().map { it.status to it.retryCount }

    @Test
    fun perEventFailuresAreRetriedWithBackoffThenEndFailedAndComeBackWhenTheNetworkReturns() {
        // results(body) answers each event in the request with a per-event failure, while the HTTP
        // call itself succeeds.
        backend.trackEvent = { body -> json(results(body) { """"success":false,"error":"rejected"""" }) }
        tracker.track("e1", JsonObject(emptyMap()))

        runBlocking { tracker.flush() }
        assertEquals(listOf(QueueStatus.PENDING to 1), statuses())
        // The first failure gives retryCount 1 and a delay equal to the 60_000 ms base.
        assertEquals(60_000, tracker.lastScheduledRetryDelayMs)

        runBlocking { tracker.flush() }
        // The second failure reaches maxRetries 2, so the row ends FAILED. A queueSize of 0 shows
        // that FAILED rows are not counted as queued.
        assertEquals(listOf(QueueStatus.FAILED to 2), statuses())
        assertEquals(0, tracker.queueSize())

        // Connectivity returns: failed rows are promoted and sent again.
        backend.trackEvent = { body -> json(results(body) { """"success":true""" }) }
        runBlocking { PromoteFailedEvents(queue, tracker)() }
        assertEquals(emptyList<Any>(), statuses())
        // There are three sends in all: two failed attempts and the resend after promotion.
        assertEquals(listOf("e1", "e1", "e1"), backend.eventNames())
    }

    @Test
    fun anEventMissingFromTheResultsCountsAsFailedAndTheBackoffGrows() {
        config.set(EventConfig(maxRetries = 5, retryBaseDelayMs = 60_000))
        // The only result answers an id "other", so e1 has no result of its own and counts as
        // failed.
        backend.trackEvent = { json("""{"success":true,"results":[{"id":"other","success":true}]}""") }
        tracker.track("e1", JsonObject(emptyMap()))
        runBlocking { tracker.flush() }
        runBlocking { tracker.flush() }
        assertEquals(listOf(QueueStatus.PENDING to 2), statuses())
        // With two failures the delay doubles: 60_000 × 2^(2−1) = 120_000. Raising maxRetries to 5
        // keeps the row PENDING.
        assertEquals(120_000, tracker.lastScheduledRetryDelayMs)
    }

    @Test
    fun aWholeRequestFailureSchedulesARetryAndA429UsesRetryAfter() {
        // A 503 fails the whole request, yet the row still follows the same per-event retry path:
        // PENDING 1, 60_000 ms.
        backend.trackEvent = { json("down", code = 503) }
        tracker.track("e1", JsonObject(emptyMap()))
        runBlocking { tracker.flush() }
        assertEquals(listOf(QueueStatus.PENDING to 1), statuses())
        assertEquals(60_000, tracker.lastScheduledRetryDelayMs)

        // maxRetries is raised so the second failure stays PENDING. With 2 it would end FAILED, as
        // the first test shows.
        config.set(EventConfig(maxRetries = 5, retryBaseDelayMs = 60_000))
        backend.trackEvent = { json("slow down", code = 429).setHeader("Retry-After", "7") }
        runBlocking { tracker.flush() }
        // The Retry-After value of 7 s replaces the 120_000 ms backoff that the second failure
        // would otherwise get.
        assertEquals(7_000, tracker.lastScheduledRetryDelayMs)
        assertEquals(listOf(QueueStatus.PENDING to 2), statuses())
    }

    @Test
    fun retryAfterReadsSecondsAndHttpDates() {
        val now = 1_700_000_000_000L // Tue, 14 Nov 2023 22:13:20 GMT
        assertEquals(7_000L, RetryAfter.parseToDelayMs("7", now))
        // An HTTP date 10 s after now gives 10_000. The next date is 20 s before now, and the
        // delay is clamped to 0.
        assertEquals(10_000L, RetryAfter.parseToDelayMs("Tue, 14 Nov 2023 22:13:30 GMT", now))
        assertEquals(0L, RetryAfter.parseToDelayMs("Tue, 14 Nov 2023 22:13:00 GMT", now))
        // "soon" is neither a number nor a parseable date, so it gives null.
        assertNull(RetryAfter.parseToDelayMs("soon", now))
        assertNull(RetryAfter.parseToDelayMs(null, now))
    }

    @Test
    fun theSessionIsKeptWithinTwentyMinutesOfActivityAndRenewedAfter() {
        var now = 0L
        // The injected clock lets the test move time by hand.
        val manager = SessionManager(InMemoryKeyValueStore(), clock = { now })
        val first = manager.getId()
        now += 19 * 60_000
        assertEquals(first, manager.getId())
        now += 19 * 60_000
        assertEquals(first, manager.getId())
        now += 21 * 60_000
        // Each getId call renews the session's activity time. Gaps of 19 minutes therefore keep
        // one id across 38 minutes in total, while a single 21-minute gap crosses the
        // twenty-minute limit and starts a new session.
        assertNotEquals(first, manager.getId())
    }
}
