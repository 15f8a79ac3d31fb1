/*
 * Fakes the Swan backend for tests. A MockWebServer dispatcher records each request as a Call,
 * then routes it by path prefix to one of three swappable response lambdas: register, trackEvent
 * or other. Tests replace these lambdas to script answers, point the SDK at baseUrl, and read back
 * the recorded calls, events and event names.
 */
package cx.swan.sdk

import cx.swan.sdk.internal.identity.RegistrationState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment

/** A scriptable Swan backend on MockWebServer that records every request it gets. */
class TestBackend {
    data class Call(val path: String, val body: String, val deviceIdHeader: String?) {
        /**
         * Re-parses the body on every access, and throws if the body is not a JSON object, for
         * example when it is empty.
         */
        val json: JsonObject get() = Json.parseToJsonElement(body).jsonObject
    }

    val server = MockWebServer()
    /**
     * The dispatcher thread appends to this list while the test thread reads it, so a
     * copy-on-write list avoids concurrent-modification errors.
     */
    val calls = CopyOnWriteArrayList<Call>()

    /**
     * Volatile so that a lambda swapped by the test thread is seen by the server's dispatcher
     * thread.
     */
    @Volatile var register: () -> MockResponse = {
        json("""{"success":true,"message":"ok","deviceId":"dev-1","generatedCDID":"gen-1"}""")
    }

    /** Answers a trackEvent body; by default every event succeeds. */
    @Volatile var trackEvent: (JsonObject) -> MockResponse = { body -> json(results(body) { """"success":true""" }) }

    @Volatile var other: (Call) -> MockResponse = { json("""{"success":true}""") }

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body can be read only once, so it is captured here and the call is recorded
                // before routing, even if the handler then throws.
                val call = Call(request.path.orEmpty(), request.body.readUtf8(), request.getHeader("X-Swan-Device-Id"))
                calls.add(call)
                return when {
                    call.path.startsWith("/api/v2/device/register") -> register()
                    call.path.startsWith("/api/v2/trackEvent") -> trackEvent(call.json)
                    else -> other(call)
                }
            }
        }
    }

    /**
     * Because the base URL ends in /api, the SDK's requests arrive as /api/v2/..., which is why
     * callsTo puts "/api" before the given path.
     */
    val baseUrl: String get() = server.url("/api").toString()

    fun callsTo(path: String): List<Call> = calls.filter { it.path.startsWith("/api$path") }

    /** Every event sent to trackEvent so far, in order. */
    fun events(): List<JsonObject> =
        callsTo("/v2/trackEvent").flatMap { call -> call.json["events"]!!.jsonArray.map { it.jsonObject } }

    /**
     * Throws if any recorded event lacks a "name" field.
     */
    fun eventNames(): List<String> = events().map { it["name"]!!.jsonPrimitive.content }

    fun shutdown() = server.shutdown()

    companion object {
        fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)

        /** One result per event of [body], each with the fields [fields] gives. */
        fun results(body: JsonObject, fields: (JsonObject) -> String): String =
            body["events"]!!.jsonArray.joinToString(",", """{"success":true,"results":[""", "]}") {
                """{"id":"${it.jsonObject["id"]!!.jsonPrimitive.content}",${fields(it.jsonObject)}}"""
            }

        // Checks done first, so a condition that is already true returns at once. Otherwise it
        // polls every 20 ms and throws IllegalStateException once timeoutMs has passed.
        fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                Thread.sleep(20)
            }
        }

        /** Starts the SDK against [backend] and waits until it has told its initialized listeners. */
        fun initSwan(backend: TestBackend, config: SwanConfig = SwanConfig.DEFAULT, appId: String = "app-1") {
            val initialized = CountDownLatch(1)
            // Registered before init so that the notification cannot fire before anyone is
            // listening.
            Swan.addInitializedListener { initialized.countDown() }
            Swan.initWithBaseUrl(RuntimeEnvironment.getApplication(), appId, backend.baseUrl, config)
            check(initialized.await(10, TimeUnit.SECONDS)) { "timed out waiting for init" }
            // Being initialized does not by itself show that registration has settled, so this
            // also fails if registration is still in progress.
            check(Swan.registrationState.value !is RegistrationState.Registering)
        }
    }
}
