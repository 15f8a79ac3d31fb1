package cx.swan.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import cx.swan.sdk.internal.SwanLogger
import cx.swan.sdk.internal.ack.AckEvent
import cx.swan.sdk.internal.ack.ColdStartAckSender
import cx.swan.sdk.internal.ack.DirectAckTransport
import cx.swan.sdk.internal.ack.NotificationAckService
import cx.swan.sdk.internal.ack.PendingAckStore
import cx.swan.sdk.internal.events.EventConfig
import cx.swan.sdk.internal.events.EventEnrichment
import cx.swan.sdk.internal.events.EventTracker
import cx.swan.sdk.internal.events.SessionManager
import cx.swan.sdk.internal.events.SessionTracker
import cx.swan.sdk.internal.identity.DeviceRegistrationService
import cx.swan.sdk.internal.identity.EnrichProfileService
import cx.swan.sdk.internal.identity.IdentifyService
import cx.swan.sdk.internal.identity.LogoutService
import cx.swan.sdk.internal.identity.RegistrationState
import cx.swan.sdk.internal.identity.SwanIdentifierChangedDispatcher
import cx.swan.sdk.internal.push.ActivityPermissionGate
import cx.swan.sdk.internal.push.NotificationPermissionService
import cx.swan.sdk.internal.push.PushLifecycleEvent
import cx.swan.sdk.internal.push.badge.BadgeService
import cx.swan.sdk.internal.push.channels.NotificationChannelDescriptor
import cx.swan.sdk.internal.push.channels.NotificationChannelManager
import cx.swan.sdk.internal.push.channels.SystemNotificationChannelHost
import cx.swan.sdk.internal.push.fcm.FcmMessageRouter
import cx.swan.sdk.internal.push.fcm.FcmPushState
import cx.swan.sdk.internal.push.fcm.FcmTokenProvider
import cx.swan.sdk.internal.push.fcm.FcmTokenService
import cx.swan.sdk.internal.push.fcm.FirebaseFcmTokenProvider
import cx.swan.sdk.internal.push.fcm.PushNotificationBuilder
import cx.swan.sdk.internal.push.fcm.PushSubscriptionService
import cx.swan.sdk.internal.queue.DurableEventQueue
import cx.swan.sdk.internal.queue.SqliteQueueStore
import cx.swan.sdk.internal.routing.DeepLinkOpenedPayload
import cx.swan.sdk.internal.routing.DeepLinkParser
import cx.swan.sdk.internal.routing.IntentExtras
import cx.swan.sdk.internal.routing.NotificationOpenedPayload
import cx.swan.sdk.internal.routing.NotificationRouter
import cx.swan.sdk.internal.routing.PushPayloadParser
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.storage.PersistedLocation
import cx.swan.sdk.internal.storage.SharedPreferencesKeyValueStore
import cx.swan.sdk.internal.telemetry.NetworkStateMonitor
import cx.swan.sdk.internal.telemetry.TelemetryEmitter
import cx.swan.sdk.internal.telemetry.TelemetryEvent
import cx.swan.sdk.internal.transport.SwanHttpClient
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Main SDK entrypoint.
 */
object Swan {
    /**
     * Mutable source of truth, written only by this object. Consumers observe the read-only
     * registrationState.
     */
    internal val state: MutableStateFlow<RegistrationState> =
        MutableStateFlow(RegistrationState.Uninitialized)

    val registrationState: StateFlow<RegistrationState> = state.asStateFlow()

    /**
     * Null until an init() wins the compareAndSet. Every public method treats null as "before
     * init".
     */
    private val initialized = AtomicReference<Internals?>(null)
    /**
     * SupervisorJob keeps one failing launch from cancelling its siblings or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * SDK version string reported to the backend on device metadata and events.
     */
    private const val SDK_VERSION: String = "2.7.3"

    /**
     * Listeners that fire exactly once when [init] resolves. Late registrations
     * are executed synchronously if init already completed.
     */
    private val initListenersLock = Object()
    private val initListeners: MutableList<Runnable> = mutableListOf()
    /**
     * Volatile for visibility. Changes happen only under initListenersLock.
     */
    @Volatile private var initEmitted: Boolean = false

    /**
     * Notification router. Created eagerly (before [init]) so consumers can register
     * listeners before the SDK is initialized.
     */
    private val router = NotificationRouter()

    /**
     * Telemetry dispatcher. Always present so telemetry listeners can be registered
     * before [init] runs.
     */
    internal val telemetry: TelemetryEmitter = TelemetryEmitter()

    /**
     * Listener registry for [Swan.addSwanIdentifierChangedListener]. Process-wide
     * so it can be registered before [init].
     */
    private val identifierChanged: SwanIdentifierChangedDispatcher =
        SwanIdentifierChangedDispatcher()

    private const val TAG = "Swan"

    private const val SESSION_PREFS_NAME = "swan_session"
    private const val ACK_PENDING_PREFS_NAME = "swan_pending_acks"
    private const val WEBHOOK_PROD_URL = "https://webhook.push-tracking.example/api/mobile-push-tracking"
    private const val WEBHOOK_STAGE_URL = "https://webhook-dev.push-tracking.example/api/mobile-push-tracking"

    /**
     * Initialize the SDK with the default configuration.
     *
     * @param context Android context; the application context is used.
     * @param appId The app ID for this mobile app.
     */
    @JvmStatic
    fun init(context: Context, appId: String) {
        init(context, appId, SwanConfig.DEFAULT)
    }

    /**
     * Initialize the SDK with feature-flag configuration.
     *
     * @param context Android context; the application context is used.
     * @param appId The app ID for this mobile app.
     * @param config Feature-flag configuration.
     */
    @JvmStatic
    fun init(context: Context, appId: String, config: SwanConfig) {
        initInternal(context, appId, config.effectiveBaseUrl, config)
    }

    /**
     * Test-only init overload that points the SDK at an explicit [baseUrl]
     * instead of the one derived from [config].
     */
    @JvmStatic
    internal fun initWithBaseUrl(
        context: Context,
        appId: String,
        baseUrl: String,
        config: SwanConfig = SwanConfig.DEFAULT,
    ) {
        initInternal(context, appId, baseUrl, config)
    }

    @Suppress("LongMethod")
    private fun initInternal(
        context: Context,
        appId: String,
        baseUrl: String,
        config: SwanConfig,
    ) {
        // Apply the debug flag first so the boot logs below are emitted.
        SwanLogger.setEnabled(config.debug)

        // A second init() is ignored; the first configuration is kept.
        val existing = initialized.get()
        if (existing != null) {
            // A repeat call with identical appId and baseUrl is ignored silently. A differing one
            // only logs a warning.
            if (existing.appId != appId || existing.baseUrl != baseUrl) {
                Log.w(TAG, "init() called twice with different config; keeping first.")
            }
            return
        }
        Log.i(TAG, "[SwanSDK] Starting SDK initialization...")
        SwanLogger.d(TAG, "init(appId=$appId) starting; debug=${config.debug}, production=${config.production}")

        val credentialsStore = CredentialsStore(context.applicationContext)
        // The device id is read from the store on every request, so requests made after
        // registration saves credentials pick it up without rebuilding the client.
        val client = SwanHttpClient { credentialsStore.read()?.deviceId }

        // The ack URL is resolved once from the production flag.
        val ackUrl = resolveAckUrl(config.production)

        val deviceRegistrationService =
            DeviceRegistrationService(
                appId = appId,
                baseUrl = baseUrl.trimEnd('/'),
                client = client,
                store = credentialsStore,
                ackUrl = ackUrl,
            )

        // Wire session manager first so the tracker can reference it.
        val sessionStore =
            SharedPreferencesKeyValueStore.fromContext(context.applicationContext, SESSION_PREFS_NAME)
        // One config reference is shared by the queue, tracker, identify and logout services.
        // updateConfig() swaps it atomically.
        val configRef = AtomicReference(EventConfig())
        val sessionManager = SessionManager(store = sessionStore)
        // Starts null because the session tracker needs the event tracker, which is built first.
        // Until it is set at the next step, isQueuePaused reports not paused.
        val sessionTrackerRef = AtomicReference<SessionTracker?>(null)

        // SQLite-backed queue so events survive process death.
        val queueStore = SqliteQueueStore.fromContext(context.applicationContext)
        // The config is read through the provider each time, so setCountry() and similar setters
        // affect events enqueued later.
        val durableQueue =
            DurableEventQueue(
                store = queueStore,
                credentialsStore = credentialsStore,
                sessionManager = sessionManager,
                deviceInfoProvider = { EventEnrichment.DeviceInfo.fromBuild() },
                configProvider = { configRef.get() },
            )

        val eventTracker =
            EventTracker(
                appId = appId,
                baseUrl = baseUrl.trimEnd('/'),
                sdkVersion = SDK_VERSION,
                client = client,
                credentialsStore = credentialsStore,
                sessionManager = sessionManager,
                configRef = configRef,
                scope = scope,
                durableQueue = durableQueue,
                isQueuePaused = { sessionTrackerRef.get()?.isPaused ?: false },
            )

        // Session events are tracked with empty attributes. Going to the background triggers an
        // async flush.
        val sessionTracker = SessionTracker(
            sessionManager = sessionManager,
            emitAppLaunched = { name -> eventTracker.track(name, JsonObject(emptyMap())) },
            forceFlush = {
                scope.launch { sessionTrackerFlush(eventTracker) }
            },
        )
        sessionTrackerRef.set(sessionTracker)

        val identifyService = IdentifyService(
            appId = appId,
            baseUrl = baseUrl.trimEnd('/'),
            sdkVersion = SDK_VERSION,
            client = client,
            credentialsStore = credentialsStore,
            sessionManager = sessionManager,
            configRef = configRef,
            identifierChangedListener = { newIdentifier ->
                identifierChanged.emit(
                    SwanIdentifierChangedPayload(
                        swanIdentifier = newIdentifier,
                        source = SwanIdentifierChangedPayload.Source.IDENTIFY,
                    ),
                )
            },
        )

        val enrichProfileService = EnrichProfileService(
            appId = appId,
            baseUrl = baseUrl.trimEnd('/'),
            client = client,
            credentialsStore = credentialsStore,
        )

        // The flushPendingEvents hook flushes queued events and then the enrich-profile queue.
        val logoutService = LogoutService(
            appId = appId,
            baseUrl = baseUrl.trimEnd('/'),
            sdkVersion = SDK_VERSION,
            client = client,
            credentialsStore = credentialsStore,
            sessionManager = sessionManager,
            configRef = configRef,
            flushPendingEvents = LogoutFlush(eventTracker, enrichProfileService)::invoke,
            identifierChangedListener = { newIdentifier ->
                identifierChanged.emit(
                    SwanIdentifierChangedPayload(
                        swanIdentifier = newIdentifier,
                        source = SwanIdentifierChangedPayload.Source.LOGOUT,
                    ),
                )
            },
        )

        val permissionGate = ActivityPermissionGate(context.applicationContext)
        val notificationPermissionService =
            NotificationPermissionService(gate = permissionGate)

        // Pending notification acks are persisted in their own preferences file.
        val pendingAckStore = PendingAckStore(
            SharedPreferencesKeyValueStore.fromContext(context.applicationContext, ACK_PENDING_PREFS_NAME),
        )
        // Uses the same environment-resolved URL as device registration.
        val directAckTransport = DirectAckTransport(webhookUrl = ackUrl)
        val ackService = NotificationAckService(
            appId = appId,
            credentialsStore = credentialsStore,
            transport = directAckTransport,
            pendingStore = pendingAckStore,
            scope = scope,
            // Shared with the cold-start sender so acks are not sent twice.
            directAckSentStore = ColdStartAckSender.directAckSentStore,
        )

        val networkStateMonitor = NetworkStateMonitor(telemetry)

        val pushSubscriptionService = PushSubscriptionService(
            appId = appId,
            baseUrl = baseUrl.trimEnd('/'),
            sdkVersion = SDK_VERSION,
            client = client,
            credentialsStore = credentialsStore,
        )

        // A provider set through setFcmTokenProviderForTests() replaces Firebase only if installed
        // before this line runs.
        val fcmTokenService = FcmTokenService(
            provider = testFcmTokenProvider ?: FirebaseFcmTokenProvider(),
            subscriptionService = pushSubscriptionService,
            credentialsStore = credentialsStore,
            telemetry = telemetry,
            pushEnabled = config.pushNotifications.enabled,
        )

        val pushNotificationBuilderInstance = PushNotificationBuilder(context.applicationContext)
        val notificationChannelManagerInstance = NotificationChannelManager(
            SystemNotificationChannelHost(context.applicationContext),
        )
        // Badge count is kept in its own preferences file, separate from session and ack data.
        val badgeServiceInstance = BadgeService(
            store = SharedPreferencesKeyValueStore.fromContext(context.applicationContext, BadgeService.PREFS_NAME),
        )

        val candidate = Internals(
            appId = appId,
            baseUrl = baseUrl,
            store = credentialsStore,
            service = deviceRegistrationService,
            tracker = eventTracker,
            durableQueue = durableQueue,
            configRef = configRef,
            identifyService = identifyService,
            logoutService = logoutService,
            enrichProfileService = enrichProfileService,
            ackService = ackService,
            sessionManager = sessionManager,
            sessionTracker = sessionTracker,
            permissionGate = permissionGate,
            notificationPermissionService = notificationPermissionService,
            networkStateMonitor = networkStateMonitor,
            fcmTokenService = fcmTokenService,
            pushNotificationBuilder = pushNotificationBuilderInstance,
            channelManager = notificationChannelManagerInstance,
            badgeService = badgeServiceInstance,
            pushNotificationsEnabled = config.pushNotifications.enabled,
            locationEnabled = config.location.enabled,
        )
        // CAS so two callers racing init() agree on a single Internals instance.
        if (!initialized.compareAndSet(null, candidate)) return
        // Only the caller whose compareAndSet succeeded gets here, so everything below (channel
        // setup, the tap-ack hook, listeners, registration) runs once per process. A caller that
        // lost the race returns without starting any of the services it built.
        Log.i(TAG, "[SwanSDK] SDK initialization completed successfully")

        // A channel failure is logged and does not abort init.
        runCatching { notificationChannelManagerInstance.ensurePredefinedChannels() }
            .onFailure { Log.w(TAG, "ensurePredefinedChannels failed: ${it.message}") }

        candidate.fcmTokenService.initialize()
        // Taps routed through the router send a click ack via the same ack service as deep links.
        router.setClickAckHook { commId -> ackService.sendClicked(commId) }
        eventTracker.start()
        // Bind the process lifecycle observer on the main thread.
        Handler(Looper.getMainLooper()).post {
            runCatching { sessionTracker.bindToProcessLifecycle() }
                .onFailure { Log.w(TAG, "ProcessLifecycle bind failed: ${it.message}") }
        }

        // When the network comes back online, flush queued events.
        runCatching { networkStateMonitor.start(context.applicationContext) }
            .onFailure { Log.w(TAG, "NetworkStateMonitor.start failed: ${it.message}") }
        // Each time the network comes back online, a flush is started and failed events are
        // promoted back to pending.
        telemetry.addNetworkStateChangedListener { event ->
            if (event.isOnline) {
                scope.launch {
                    sessionTrackerFlush(eventTracker)
                    PromoteFailedEvents(durableQueue, eventTracker)()
                }
            }
        }

        // Cached credentials: the device is already registered.
        val cached = credentialsStore.read()
        // With stored credentials the device counts as registered at once, so initialized
        // listeners fire synchronously on the thread that called init(), before init() returns.
        // Without credentials they fire later on a Dispatchers.Default thread.
        if (cached != null) {
            // Backfill the ack URL on credentials saved without one.
            if (cached.ackUrl == null) {
                // Backfilled with the URL resolved from this init's production flag.
                credentialsStore.save(cached.copy(ackUrl = ackUrl))
            }
            state.value = RegistrationState.Registered(
                deviceId = cached.deviceId,
                generatedCDID = cached.generatedCDID,
            )
            // The tracker is told credentials exist before pending acks and token sync start.
            eventTracker.onCredentialsAvailable()
            // Best-effort retry of acks left pending by a prior process.
            scope.launch { AckRetryFlush(ackService)() }
            scope.launch { PendingTokenDrain(candidate.fcmTokenService)() }

            // DeviceRegistered is emitted on every launch with stored credentials, not only on
            // first registration.
            telemetry.emit(
                TelemetryEvent.DeviceRegistered(
                    deviceId = cached.deviceId,
                    generatedCDID = cached.generatedCDID,
                ),
            )
            Log.i(TAG, "[SwanSDK] Device registered successfully: ${cached.deviceId}")

            // Returning here skips the network registration below. Stored credentials are never
            // re-registered by init().
            fireInitializedOnce()
            return
        }

        // Registering is published before the async registration starts, so observers never see
        // Uninitialized after a successful CAS.
        state.value = RegistrationState.Registering
        scope.launch {
            InitInternalRegistration(deviceRegistrationService, eventTracker, ackService, candidate.fcmTokenService)()
        }
    }

    // ─── Initialized-once helpers ───────────────────────────────────────

    /**
     * Fire registered `initialized` listeners exactly once. Idempotent via the
     * [initEmitted] guard.
     */
    internal fun fireInitializedOnce() {
        val toFire: List<Runnable>
        // The listeners are snapshotted and cleared under the lock, then run outside it, so
        // listener code never holds initListenersLock. A listener added concurrently either lands
        // in the snapshot or sees initEmitted = true and runs itself. It is never dropped and
        // never run twice.
        synchronized(initListenersLock) {
            if (initEmitted) return
            initEmitted = true
            toFire = initListeners.toList()
            initListeners.clear()
        }
        for (listener in toFire) {
            // Each listener is isolated, so one that throws does not stop the rest.
            runCatching { listener.run() }
                .onFailure { Log.w(TAG, "initialized listener threw: ${it.message}") }
        }
    }

    /**
     * Register a [Runnable] that fires exactly once when the SDK is initialized.
     * If init already completed, the runnable is invoked synchronously before
     * this call returns.
     */
    @JvmStatic
    fun addInitializedListener(callback: Runnable) {
        val toFireNow: Boolean
        // This decision pairs with fireInitializedOnce(): the callback is either queued before the
        // flag flips or run here on the caller's thread. It runs outside the lock for the same
        // reason as there.
        synchronized(initListenersLock) {
            if (initEmitted) {
                toFireNow = true
            } else {
                initListeners.add(callback)
                toFireNow = false
            }
        }
        if (toFireNow) {
            runCatching { callback.run() }
                .onFailure { Log.w(TAG, "addInitializedListener callback threw: ${it.message}") }
        }
    }

    // ─── Logging ────────────────────────────────────────────────────────

    /**
     * Toggle SDK-internal logging at runtime. Safe to call before [init].
     */
    @JvmStatic
    fun enableLogs(enabled: Boolean) {
        SwanLogger.setEnabled(enabled)
    }

    // ─── Public accessors ───────────────────────────────────────────────

    /**
     * Currently active swan identifier. Returns the current cdid when set,
     * otherwise the generated cdid, or null if no credentials are stored yet.
     */
    @JvmStatic
    fun getSwanIdentifier(): String? {
        val internals = initialized.get() ?: return null
        val credentials = internals.store.read() ?: return null
        // A currentCDID set by identify wins over the generated anonymous one.
        return credentials.currentCDID ?: credentials.generatedCDID
    }

    /**
     * Subscribe to identifier-changed events. Returns a closure that removes
     * the listener.
     */
    @JvmStatic
    fun addSwanIdentifierChangedListener(
        listener: (SwanIdentifierChangedPayload) -> Unit,
    ): () -> Unit = identifierChanged.addListener(listener)

    /**
     * Snapshot of the device metadata and stored credentials. Returns null
     * before [init].
     */
    @JvmStatic
    fun getDeviceInfo(): SwanDeviceInfo? {
        val internals = initialized.get() ?: return null
        // Credentials may be null. The device fields from Build are still returned, with identity
        // and location fields null.
        val credentials = internals.store.read()
        val info = EventEnrichment.DeviceInfo.fromBuild()
        return SwanDeviceInfo(
            platform = info.platform,
            osModal = info.osModal,
            deviceModal = info.deviceModal,
            deviceBrand = info.deviceBrand,
            deviceId = credentials?.deviceId,
            generatedCDID = credentials?.generatedCDID,
            currentCDID = credentials?.currentCDID,
            identifier = credentials?.identifier,
            location = credentials?.location?.let {
                SwanLocation(
                    latitude = it.latitude,
                    longitude = it.longitude,
                    accuracy = it.accuracy,
                    timestamp = it.timestamp,
                )
            },
        )
    }

    /**
     * Persist the host app's most recent location fix with the stored
     * credentials. Ignored before [init] or before credentials are loaded.
     */
    @JvmStatic
    @JvmOverloads
    fun updateLocation(latitude: Double, longitude: Double, accuracy: Double? = null) {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "updateLocation() called before init(); ignored.")
            return
        }
        val existing = internals.store.read()
        if (existing == null) {
            Log.w(TAG, "updateLocation() called before credentials loaded; ignored.")
            return
        }
        // Milliseconds since epoch. The new fix replaces any previous location.
        val timestamp = System.currentTimeMillis()
        val updated = existing.copy(
            location = PersistedLocation(
                latitude = latitude,
                longitude = longitude,
                accuracy = accuracy,
                timestamp = timestamp,
            ),
        )
        internals.store.save(updated)
        SwanLogger.d(TAG, "updateLocation: persisted ($latitude, $longitude, acc=$accuracy, ts=$timestamp)")
    }

    // ─── Event tracking ─────────────────────────────────────────────────

    /**
     * Track an event.
     *
     * @param name Event name.
     * @param attributes Optional attributes attached to the event.
     */
    @JvmStatic
    @JvmOverloads
    fun track(name: String, attributes: Map<String, Any?> = emptyMap()) {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "track() called before init(); event '$name' dropped.")
            return
        }
        internals.tracker.track(name, mapToJsonObject(attributes))
    }

    /**
     * Track an event with an explicit [JsonObject] payload.
     */
    @JvmStatic
    fun track(name: String, attributes: JsonObject) {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "track() called before init(); event '$name' dropped.")
            return
        }
        internals.tracker.track(name, attributes)
    }

    /**
     * Track a custom event. Delegates to [track].
     *
     * @param name Event name.
     * @param attributes Optional attributes attached to the event.
     */
    @JvmStatic
    @JvmOverloads
    fun customEvent(name: String, attributes: Map<String, Any?> = emptyMap()) {
        track(name, attributes)
    }

    /**
     * Identify the device under a known user identifier. Runs asynchronously;
     * failures are logged.
     *
     * @param identifier Identifier to associate with this device. Must be
     *   non-empty; empty input is ignored.
     * @param attributes Optional profile attributes sent with the identify call.
     */
    @JvmStatic
    @JvmOverloads
    fun identify(identifier: String, attributes: Map<String, Any?> = emptyMap()) {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "identify() called before init(); ignored.")
            return
        }
        // Only the empty string is rejected. Whitespace-only identifiers pass.
        if (identifier.isEmpty()) {
            Log.w(TAG, "identify(): identifier must be a non-empty string; ignored.")
            return
        }
        // Empty attributes send no profile data instead of an empty object.
        val profileData: JsonObject? =
            if (attributes.isEmpty()) null else mapToJsonObject(attributes)
        scope.launch {
            val res = internals.identifyService.identify(identifier, profileData)
            res.exceptionOrNull()?.let { Log.w(TAG, "identify() failed: ${it.message}") }
        }
    }

    /** Test entry point: identify and return the service result. */
    internal suspend fun identifyForTests(
        identifier: String,
        attributes: Map<String, Any?> = emptyMap(),
    ): Result<IdentifyService.IdentifyResult> {
        val internals = initialized.get()
            ?: return Result.failure(IllegalStateException("identify() called before init()."))
        if (identifier.isEmpty()) {
            return Result.failure(
                IllegalArgumentException("identify(identifier): identifier must be a non-empty string"),
            )
        }
        val profileData: JsonObject? =
            if (attributes.isEmpty()) null else mapToJsonObject(attributes)
        return internals.identifyService.identify(identifier, profileData)
    }

    /**
     * Identify and wait for the backend response. On failure the stored
     * current cdid is returned with `profileSwitched = false`.
     */
    suspend fun login(identifier: String, attributes: Map<String, Any?> = emptyMap()): LoginResult {
        val internals = initialized.get()
            ?: throw IllegalStateException("login() called before init().")
        // Unlike identify(), this throws: IllegalStateException before init,
        // IllegalArgumentException for an empty identifier.
        require(identifier.isNotEmpty()) { "login(identifier): identifier must be a non-empty string" }
        val profileData: JsonObject? =
            if (attributes.isEmpty()) null else mapToJsonObject(attributes)
        val res = internals.identifyService.identify(identifier, profileData)
        return res.fold(
            onSuccess = { LoginResult(cdid = it.CDID, profileSwitched = it.profileSwitched) },
            onFailure = {
                Log.w(TAG, "login() failed: ${it.message}")
                LoginResult(cdid = internals.store.read()?.currentCDID, profileSwitched = false)
            },
        )
    }

    /**
     * Log the active user out. Runs asynchronously; failures are logged.
     */
    @JvmStatic
    fun logout() {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "logout() called before init(); ignored.")
            return
        }
        scope.launch {
            val res = internals.logoutService.logout()
            res.exceptionOrNull()?.let { Log.w(TAG, "logout() failed: ${it.message}") }
        }
    }

    /**
     * Test entry point: log out and return the service result.
     */
    internal suspend fun logoutForTests(): Result<LogoutService.LogoutResult> {
        val internals = initialized.get()
            ?: return Result.failure(IllegalStateException("logout() called before init()."))
        return internals.logoutService.logout()
    }

    /**
     * Enrich the active user's profile with attributes. The call returns once
     * the request has been enqueued; enqueue failures are logged.
     *
     * No-op (with a `Log.w`) when called before [init].
     */
    @JvmStatic
    fun enrichProfile(attributes: Map<String, Any?>) {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "enrichProfile() called before init(); ignored.")
            return
        }
        // An empty map is still converted and enqueued.
        val profileData = mapToJsonObject(attributes)
        internals.enrichProfileService.enrichProfile(profileData)
            .onFailure { Log.w(TAG, "enrichProfile() failed to enqueue: ${it.message}") }
    }

    /**
     * Enrich the active user's profile with a pre-shaped [JsonObject] payload.
     */
    @JvmStatic
    fun enrichProfile(attributes: JsonObject) {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "enrichProfile() called before init(); ignored.")
            return
        }
        internals.enrichProfileService.enrichProfile(attributes)
            .onFailure { Log.w(TAG, "enrichProfile() failed to enqueue: ${it.message}") }
    }

    /** Test-only entry point. */
    internal suspend fun flushEnrichProfileForTests() {
        val internals = initialized.get() ?: return
        internals.enrichProfileService.flush()
    }

    /**
     * Flush the event queue, then the enrich-profile queue (best-effort).
     */
    @JvmStatic
    fun flush() {
        val internals = initialized.get() ?: return
        scope.launch {
            // Sequential: the enrich-profile flush runs after the event flush, even when that one
            // failed.
            runCatching { internals.tracker.flush() }
                .onFailure { Log.w(TAG, "flush() failed: ${it.message}") }
            runCatching { internals.enrichProfileService.flush() }
                .onFailure { Log.w(TAG, "enrich-profile flush failed: ${it.message}") }
        }
    }

    /** Current queue length. Zero before init. */
    @JvmStatic
    fun getQueueSize(): Int {
        val internals = initialized.get() ?: return 0
        return internals.tracker.queueSize()
    }

    /** Active session id. Null before init. */
    @JvmStatic
    fun getCurrentSessionId(): String? {
        val internals = initialized.get() ?: return null
        return internals.sessionManager.getId()
    }

    /** True once stored credentials carry a device id. */
    @JvmStatic
    fun isReady(): Boolean {
        val internals = initialized.get() ?: return false
        return internals.store.read()?.deviceId != null
    }

    // ─── Push feature-flag accessor ────────────────────────────────────

    /**
     * Whether the SDK was configured with push notifications enabled.
     * Returns `false` before init.
     */
    @JvmStatic
    fun isPushEnabled(): Boolean {
        val internals = initialized.get() ?: return false
        return internals.pushNotificationsEnabled
    }

    // ─── Location feature-flag accessor ────────────────────────────────

    /**
     * Whether the SDK was configured with location tracking enabled.
     * Returns `false` before init.
     */
    @JvmStatic
    val isLocationEnabled: Boolean
        get() {
            val internals = initialized.get() ?: return false
            return internals.locationEnabled
        }

    // ─── Identity setters ───────────────────────────────────────────────

    /** Override the country sent on subsequent events. */
    @JvmStatic
    fun setCountry(country: String) = updateConfig { copy(country = country) }

    /** Override the currency sent on subsequent events. */
    @JvmStatic
    fun setCurrency(currency: String) = updateConfig { copy(currency = currency) }

    /** Override the business unit sent on subsequent events. */
    @JvmStatic
    fun setBusinessUnit(businessUnit: String) = updateConfig { copy(businessUnit = businessUnit) }

    /**
     * Send a `screen` event with `screenName` set as an attribute.
     */
    @JvmStatic
    @JvmOverloads
    fun screen(name: String, attributes: Map<String, Any?> = emptyMap()) {
        val merged = if (attributes.isEmpty()) {
            // Map plus lets the right side win, so a caller-supplied "screenName" is overwritten.
            // Example: {"screenName":"A","x":1} with name "B" sends {"screenName":"B","x":1}.
            mapOf("screenName" to name)
        } else {
            attributes + ("screenName" to name)
        }
        track("screen", merged)
    }

    /**
     * Update only the screen name on the event config.
     */
    @JvmStatic
    fun setCurrentScreenName(name: String) = updateConfig { copy(currentScreenName = name) }

    /**
     * Hand the SDK the host's current [Activity], used for runtime permission
     * requests. Pass null when the activity goes away.
     */
    @JvmStatic
    fun setCurrentActivity(activity: Activity?) {
        // An activity set before init is dropped, so it must be set again afterwards.
        val internals = initialized.get() ?: return
        internals.permissionGate.setActivity(activity)
    }

    /**
     * Current notification-permission state. Returns false when the SDK isn't
     * initialised.
     */
    @JvmStatic
    fun hasNotificationPermission(): Boolean {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "hasNotificationPermission() called before init(); returning false.")
            return false
        }
        return internals.notificationPermissionService.hasNotificationPermission()
    }

    /**
     * Request the notification permission and suspend until it resolves.
     * Returns false before init.
     */
    suspend fun requestNotificationPermission(): Boolean {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "requestNotificationPermission() called before init(); returning false.")
            return false
        }
        return internals.notificationPermissionService.requestNotificationPermission()
    }

    /**
     * Register a listener for push lifecycle events. Returns a dispose lambda;
     * before init the listener is ignored and a no-op lambda is returned.
     */
    @JvmStatic
    fun addPushLifecycleListener(
        listener: (PushLifecycleEvent) -> Unit,
    ): () -> Unit {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "addPushLifecycleListener() called before init(); listener ignored.")
            return {}
        }
        return internals.notificationPermissionService.addListener(listener)
    }

    // ─── Telemetry listener registration ────────────────────────────────

    /** Subscribe to `deviceRegistered` events. */
    @JvmStatic
    fun addDeviceRegisteredListener(
        listener: (TelemetryEvent.DeviceRegistered) -> Unit,
    ): () -> Unit = telemetry.addDeviceRegisteredListener(listener)

    /** Subscribe to `deviceRegistrationFailed` events. */
    @JvmStatic
    fun addDeviceRegistrationFailedListener(
        listener: (TelemetryEvent.DeviceRegistrationFailed) -> Unit,
    ): () -> Unit = telemetry.addDeviceRegistrationFailedListener(listener)

    /** Subscribe to `networkStateChanged` events. */
    @JvmStatic
    fun addNetworkStateChangedListener(
        listener: (TelemetryEvent.NetworkStateChanged) -> Unit,
    ): () -> Unit = telemetry.addNetworkStateChangedListener(listener)

    // ─── Notification tap routing ───────────────────────────────────────

    /**
     * Register a listener for notification-tap open events.
     *
     * Returns the listener so callers can pass it directly to
     * [removeNotificationOpenedListener].
     */
    @JvmStatic
    fun addNotificationOpenedListener(
        listener: (NotificationOpenedPayload) -> Unit,
    ): (NotificationOpenedPayload) -> Unit {
        router.addOpenedListener(listener)
        // The same instance is returned so removeNotificationOpenedListener can match it.
        return listener
    }

    /**
     * Unregister a listener added via [addNotificationOpenedListener].
     */
    @JvmStatic
    fun removeNotificationOpenedListener(listener: (NotificationOpenedPayload) -> Unit) {
        router.removeOpenedListener(listener)
    }

    // ─── Standalone deep-link routing ───────────────────────────────────

    /**
     * Register a listener for standalone deep links routed by [handleDeepLink].
     *
     * Returns the listener so callers can pass it to
     * [removeDeepLinkOpenedListener].
     */
    @JvmStatic
    fun addDeepLinkOpenedListener(
        listener: (DeepLinkOpenedPayload) -> Unit,
    ): (DeepLinkOpenedPayload) -> Unit {
        router.addDeepLinkOpenedListener(listener)
        return listener
    }

    /**
     * Unregister a listener added via [addDeepLinkOpenedListener].
     */
    @JvmStatic
    fun removeDeepLinkOpenedListener(listener: (DeepLinkOpenedPayload) -> Unit) {
        router.removeDeepLinkOpenedListener(listener)
    }

    // ─── Push-payload bridge ─────────────────────────────────────────────

    /**
     * FCM data-message entry point. Classifies the payload with
     * [FcmMessageRouter]:
     *
     *   * [FcmMessageRouter.Decision.SilentDeliveryOnly] payloads show no UI;
     *     those with the silent flag are still routed through
     *     [handleNotificationTap].
     *   * [FcmMessageRouter.Decision.Display] payloads are shown through
     *     [PushNotificationBuilder.show]; the user's tap on the notification is
     *     routed through [handleNotificationTap] by the host's launch Activity.
     *
     * Dropped entirely when push is disabled in [SwanConfig]. Before init the
     * decision is handed to [handleFcmInboundUninitialized].
     */
    internal fun handleFcmInbound(
        context: Context,
        data: Map<String, String>,
        transportMessageId: String?,
    ) {
        val internals = initialized.get()
        // The push-disabled check needs Internals, so before init every payload is still
        // classified and handed to the uninitialized path.
        if (internals != null && !internals.pushNotificationsEnabled) {
            SwanLogger.d(
                TAG,
                "handleFcmInbound: push disabled in SwanConfig; dropping.",
            )
            return
        }
        val decision = FcmMessageRouter.route(data, transportMessageId)
        val decisionMessageId = when (decision) {
            is FcmMessageRouter.Decision.Display -> decision.messageId
            is FcmMessageRouter.Decision.SilentDeliveryOnly -> decision.messageId
        }
        SwanLogger.d(
            TAG,
            "handleFcmInbound: messageId=$decisionMessageId, decision=${decision::class.simpleName}",
        )
        if (internals == null) {
            handleFcmInboundUninitialized(context, decision)
            return
        }
        when (decision) {
            is FcmMessageRouter.Decision.SilentDeliveryOnly -> {
                SwanLogger.d(
                    TAG,
                    "FCM inbound silent / no-UI " +
                        "(reason=${decision.reason}); messageId=${decision.messageId}",
                )
                // Only silent-flag payloads reach the opened listeners; no UI is shown.
                if (decision.reason == FcmMessageRouter.Decision.SilentDeliveryOnly.Reason.SilentFlag) {
                    // Other silent reasons are logged only: no UI and no opened event.
                    handleNotificationTap(decision.rawData)
                }
            }
            is FcmMessageRouter.Decision.Display -> {
                Log.i(TAG, "[SwanSDK] Foreground notification received: ${decision.messageId}")
                // Telemetry is emitted before show(), so received listeners fire even when
                // rendering fails.
                telemetry.emit(
                    PushNotificationReceivedPayload(
                        messageId = decision.messageId,
                        title = decision.spec.title,
                        body = decision.spec.body,
                        data = decision.rawData,
                    ),
                )
                runCatching {
                    internals.pushNotificationBuilder.show(
                        context = context,
                        spec = decision.spec,
                        rawData = decision.rawData,
                    )
                }.onFailure { ex ->
                    SwanLogger.w(
                        TAG,
                        "PushNotificationBuilder.show failed: ${ex.message}",
                    )
                }
                Log.i(
                    TAG,
                    "[SwanSDK] Notification displayed successfully with ID: ${decision.messageId}",
                )
            }
        }
    }

    /**
     * Handles an FCM decision when the SDK is not initialized: Display
     * decisions are rendered directly with [builder].
     */
    internal fun handleFcmInboundUninitialized(
        context: Context,
        decision: FcmMessageRouter.Decision,
        builder: PushNotificationBuilder = PushNotificationBuilder(context.applicationContext),
    ) {
        // No channel manager exists before init, so the predefined channels are ensured through
        // the context on every uninitialized Display render.
        dispatchKilledStateDecision(decision) { d ->
            runCatching { NotificationChannelManager.ensurePredefinedChannelsForContext(context) }
                .onFailure {
                    SwanLogger.w(TAG, "killed-state channel ensure failed: ${it.message}")
                }
            SwanLogger.d(
                TAG,
                "handleFcmInbound: SDK not init'd \u2014 rendering directly (messageId=${d.messageId})",
            )
            runCatching { builder.show(context, d.spec, d.rawData) }
                .onFailure { ex ->
                    SwanLogger.w(
                        TAG,
                        "killed-state PushNotificationBuilder.show failed: ${ex.message}",
                    )
                }
        }
    }

    /**
     * Returns true when a Display decision was handed to [renderDisplay];
     * silent decisions are only logged.
     */
    internal fun dispatchKilledStateDecision(
        decision: FcmMessageRouter.Decision,
        renderDisplay: (FcmMessageRouter.Decision.Display) -> Unit,
    ): Boolean {
        return when (decision) {
            is FcmMessageRouter.Decision.SilentDeliveryOnly -> {
                SwanLogger.w(
                    TAG,
                    "handleFcmInbound: SDK not init'd, silent/empty " +
                        "(reason=${decision.reason}) \u2014 ACK deferred",
                )
                // Silent decisions are not rendered or acked here. The false return tells the
                // caller nothing was shown.
                false
            }
            is FcmMessageRouter.Decision.Display -> {
                renderDisplay(decision)
                true
            }
        }
    }

    /**
     * Test/diagnostic helper: drive the FCM receive path with a [Context].
     */
    @JvmStatic
    fun handleFcmDataForTests(
        context: Context,
        data: Map<String, String>,
        transportMessageId: String? = null,
    ) {
        handleFcmInbound(context, data, transportMessageId)
    }

    /**
     * FCM token-refresh entry point. No-op when the SDK is not initialized;
     * failures are logged.
     */
    internal suspend fun onFcmTokenRefreshed(token: String) {
        val internals = initialized.get() ?: return
        runCatching { internals.fcmTokenService.onTokenRefreshed(token) }
            .onFailure { Log.w(TAG, "onFcmTokenRefreshed failed: ${it.message}") }
    }

    // ─── Push telemetry ─────────────────────────────────────────────────

    /** Subscribe to push-token-registered telemetry. */
    @JvmStatic
    fun addPushTokenRegisteredListener(
        listener: (TelemetryEvent.PushTokenRegistered) -> Unit,
    ): () -> Unit = telemetry.addPushTokenRegisteredListener(listener)

    /** Subscribe to push-token-registration-failed telemetry. */
    @JvmStatic
    fun addPushTokenRegistrationFailedListener(
        listener: (TelemetryEvent.PushTokenRegistrationFailed) -> Unit,
    ): () -> Unit = telemetry.addPushTokenRegistrationFailedListener(listener)

    /** Subscribe to push-token-refreshed telemetry. */
    @JvmStatic
    fun addPushTokenRefreshListener(
        listener: (TelemetryEvent.PushTokenRefreshed) -> Unit,
    ): () -> Unit = telemetry.addPushTokenRefreshListener(listener)

    /**
     * Subscribe to push-notification-received telemetry.
     */
    @JvmStatic
    fun addPushNotificationReceivedListener(
        listener: (PushNotificationReceivedPayload) -> Unit,
    ): () -> Unit = telemetry.addPushNotificationReceivedListener(listener)

    /**
     * Currently cached FCM token, or null before init or when none is cached.
     */
    @JvmStatic
    fun getFcmToken(): String? {
        val internals = initialized.get() ?: return null
        return internals.fcmTokenService.currentToken()
    }

    /**
     * Whether the FCM token service reports itself ready. False before init.
     */
    @JvmStatic
    fun isPushReady(): Boolean {
        val internals = initialized.get() ?: return false
        return internals.fcmTokenService.isReady
    }

    /**
     * Manually register an FCM token. The registration runs asynchronously on
     * the SDK scope.
     */
    @JvmStatic
    fun registerFcmToken(token: String) {
        val internals = initialized.get()
        if (internals == null) {
            Log.w(TAG, "registerFcmToken() called before init(); ignored.")
            return
        }
        // An empty token is rejected before any work is launched.
        if (token.isEmpty()) {
            Log.w(TAG, "registerFcmToken(): token must be non-empty; ignored.")
            return
        }
        scope.launch {
            runCatching { internals.fcmTokenService.registerToken(token) }
                .onFailure { Log.w(TAG, "registerFcmToken() failed: ${it.message}") }
        }
    }

    /**
     * Request an FCM token. Fails before init or when push is disabled.
     */
    suspend fun requestFcmToken(): Result<String?> {
        val internals = initialized.get()
            ?: return Result.failure(IllegalStateException("requestFcmToken() called before init()"))
        // This fails before init or when push was disabled at init.
        if (!internals.pushNotificationsEnabled) {
            return Result.failure(IllegalStateException("Push disabled"))
        }
        return internals.fcmTokenService.requestToken()
    }

    /**
     * Unsubscribe from push asynchronously; failures are logged.
     */
    @JvmStatic
    fun unsubscribePush() {
        val internals = initialized.get() ?: return
        scope.launch {
            runCatching { internals.fcmTokenService.unsubscribe() }
                .onFailure { Log.w(TAG, "unsubscribePush() failed: ${it.message}") }
        }
    }

    /**
     * Route a notification tap from a [Bundle] of extras.
     */
    @JvmStatic
    fun handleNotificationBundle(extras: Bundle?) {
        // Null extras and bundles yielding no entries are ignored.
        if (extras == null) return
        val data = IntentExtras.fromBundle(extras)
        if (data.isEmpty()) return
        handleNotificationTap(data)
    }

    /**
     * Route a notification tap from a push payload map. Builds a
     * [NotificationOpenedPayload] and emits it through the router.
     */
    @JvmStatic
    fun handleNotificationTap(data: Map<String, String>) {
        val payload = PushPayloadParser.buildPayload(data)
        // A blank messageId is treated as absent.
        val messageId = data["messageId"]?.takeIf { it.isNotBlank() }
        router.emitOpened(payload, messageId)
    }

    /**
     * Route a notification tap from an [Intent] carrying push extras.
     * Intents without extras are ignored.
     */
    @JvmStatic
    fun handleNotificationIntent(intent: Intent?) {
        val data = IntentExtras.fromIntent(intent)
        if (data.isEmpty()) {
            return
        }
        handleNotificationTap(data)
    }

    /**
     * Standalone deep-link entry point. Parses [url] and, when it is a Swan
     * link carrying a comm id, emits it through the router. Returns true when
     * the link was handled, false otherwise. A click ack is sent only after
     * init.
     */
    @JvmStatic
    fun handleDeepLink(url: String?): Boolean {
        val internals = initialized.get()
        // Before init ackSink is null: the link is still parsed and emitted, but no click ack is
        // sent.
        val ackSink: ((String, String?) -> Unit)? = internals?.let { ready ->
            { commId: String, linkId: String? ->
                ready.ackService.sendClicked(
                    messageId = commId,
                    type = "deepLink",
                    linkId = linkId,
                )
            }
        }
        return dispatchDeepLink(url, router, ackSink)
    }

    /**
     * Parse-and-emit pipeline behind [handleDeepLink].
     */
    @JvmStatic
    internal fun dispatchDeepLink(
        url: String?,
        router: NotificationRouter,
        ackSink: ((commId: String, swanLinkId: String?) -> Unit)?,
    ): Boolean {
        // Returns false for an unparseable URL, a non-Swan link, or a Swan link without a comm id.
        // The router is not touched in those cases.
        val parsed = DeepLinkParser.parse(url) ?: return false
        if (!parsed.isSwanLink) return false
        val commId = parsed.swanCommId ?: return false

        // Carousel links are emitted as a notification-opened payload whose route
        // is the path plus the non-swan query params.
        if (parsed.swanCarousel) {
            // Only values are URL-encoded, keys are not. Example: path "/promo" with {"a":"1 2"}
            // gives "/promo?a=1+2". An empty path with no params gives a null route.
            val reconstructedRoute = buildString {
                append(parsed.path)
                if (parsed.nonSwanParams.isNotEmpty()) {
                    append('?')
                    parsed.nonSwanParams.entries.joinTo(this, "&") { (k, v) ->
                        "$k=${URLEncoder.encode(v, "UTF-8")}"
                    }
                }
            }
            val payload = NotificationOpenedPayload(
                route = reconstructedRoute.ifEmpty { null },
                title = null,
                body = null,
                keyValuePairs = emptyMap(),
                extras = emptyMap(),
            )
            // The carousel path never calls ackSink.
            router.emitOpened(payload, commId)
            return true
        }

        // Matching is case-insensitive. "whatsapp" maps to SMS, and a missing or unknown medium
        // maps to DEEP_LINK.
        val source = when (parsed.swanMedium?.lowercase()) {
            "email" -> DeepLinkOpenedPayload.Source.EMAIL
            "push" -> DeepLinkOpenedPayload.Source.PUSH
            "sms", "whatsapp" -> DeepLinkOpenedPayload.Source.SMS
            else -> DeepLinkOpenedPayload.Source.DEEP_LINK
        }
        val payload = DeepLinkOpenedPayload(
            route = parsed.path,
            source = source,
            keyValuePairs = parsed.nonSwanParams,
            extras = parsed.params.filterKeys { it.startsWith("swan_") },
        )
        // The ack is sent only when the router accepts the link, i.e. it was not
        // already processed recently.
        val emitted = router.emitStandaloneDeepLink(payload, commId)
        if (emitted && ackSink != null) {
            runCatching { ackSink(commId, parsed.swanLinkId) }
                .onFailure { Log.w(TAG, "handleDeepLink: ack sink threw: ${it.message}") }
        } else if (!emitted) {
            Log.d(TAG, "handleDeepLink: commId=$commId already-processed within TTL; skipping ack")
        }
        // Returns true for a duplicate too: the link was recognized even though no listener fired.
        return true
    }

    // ─── Notification channels ──────────────────────────────────────────

    /** Default notification channel id. */
    @JvmStatic
    val notificationChannelId: String
        get() = "swan_notifications"

    /**
     * Create (or update) a notification channel. [importance] uses platform
     * values. Returns null before init.
     */
    @JvmStatic
    @JvmOverloads
    fun createNotificationChannel(
        channelId: String,
        channelName: String,
        importance: Int = android.app.NotificationManager.IMPORTANCE_HIGH,
        description: String? = null,
        soundResName: String? = null,
    ): String? {
        val internals = initialized.get()
        if (internals == null) {
            SwanLogger.w(TAG, "createNotificationChannel called before init; ignored")
            return null
        }
        return internals.channelManager.createChannel(
            NotificationChannelDescriptor(
                id = channelId,
                name = channelName,
                importance = importance,
                description = description,
                soundResName = soundResName,
            ),
        )
    }

    /** Delete a notification channel. Returns false before init. */
    @JvmStatic
    fun deleteNotificationChannel(channelId: String): Boolean {
        val internals = initialized.get()
        if (internals == null) {
            SwanLogger.w(TAG, "deleteNotificationChannel called before init; ignored")
            return false
        }
        return internals.channelManager.deleteChannel(channelId)
    }

    // ─── Badge count ────────────────────────────────────────────────────

    /** Read the stored badge count. Zero before init. */
    @JvmStatic
    fun getBadgeCount(): Int {
        val internals = initialized.get() ?: return 0
        return internals.badgeService.getCount()
    }

    /** Set the badge count. Returns false before init. */
    @JvmStatic
    fun setBadgeCount(count: Int): Boolean {
        val internals = initialized.get()
        if (internals == null) {
            SwanLogger.w(TAG, "setBadgeCount called before init; ignored")
            return false
        }
        return internals.badgeService.setCount(count)
    }

    // ── Delivered-event acks ─────────────────────────────────────────

    /**
     * Send a `delivered` ack for [messageId] through the initialized SDK.
     * Ignored before [init]; use [ackPushDeliveredColdStart] in that case.
     */
    @JvmStatic
    fun ackPushDelivered(messageId: String) {
        val internals = initialized.get()
        if (internals == null) {
            Log.d(TAG, "ackPushDelivered called before init; ignored. Use ackPushDeliveredColdStart instead.")
            return
        }
        internals.ackService.sendDelivered(messageId)
    }

    /**
     * Variant of [ackPushDelivered] usable before [init]. The ack URL is read
     * from the stored credentials, falling back to the production URL.
     */
    @JvmStatic
    fun ackPushDeliveredColdStart(context: Context, messageId: String): Boolean {
        // Reads the credentials store directly, so this works before init() and in a process where
        // the SDK never initialized.
        val store = CredentialsStore(context.applicationContext)
        val credentials = store.read()
        // Without credentials, or with credentials lacking an ackUrl, the production webhook is
        // used whatever environment the app runs in.
        val ackUrl = credentials?.ackUrl ?: WEBHOOK_PROD_URL
        return ColdStartAckSender.send(
            context = context,
            messageId = messageId,
            event = AckEvent.DELIVERED,
            webhookUrl = ackUrl,
        )
    }

    // ─── Internals ──────────────────────────────────────────────────────

    internal data class Internals(
        val appId: String,
        val baseUrl: String,
        val store: CredentialsStore,
        val service: DeviceRegistrationService,
        val tracker: EventTracker,
        val durableQueue: DurableEventQueue,
        val configRef: AtomicReference<EventConfig>,
        val identifyService: IdentifyService,
        val logoutService: LogoutService,
        val enrichProfileService: EnrichProfileService,
        val ackService: NotificationAckService,
        val sessionManager: SessionManager,
        val sessionTracker: SessionTracker,
        val permissionGate: ActivityPermissionGate,
        val notificationPermissionService: NotificationPermissionService,
        val networkStateMonitor: NetworkStateMonitor,
        val fcmTokenService: FcmTokenService,
        val pushNotificationBuilder: PushNotificationBuilder,
        val channelManager: NotificationChannelManager,
        val badgeService: BadgeService,
        val pushNotificationsEnabled: Boolean,
        val locationEnabled: Boolean,
    )

    /**
     * Lock-free read-modify-write: if another setter replaced the config between get and
     * compareAndSet, the loop re-reads and reapplies the transform. The transform can run more
     * than once, so it must have no side effects. Before init the change is dropped.
     */
    private fun updateConfig(transform: EventConfig.() -> EventConfig) {
        val internals = initialized.get() ?: return
        while (true) {
            val current = internals.configRef.get()
            val next = current.transform()
            if (internals.configRef.compareAndSet(current, next)) return
        }
    }

    /**
     * Reset the SDK to its pre-init state. **Test-only.** Stops the tracker,
     * clears the queue and pending acks, cancels running jobs and clears
     * listener registries.
     */
    internal fun resetForTests() {
        // Captured before the reference is cleared so the FCM service can be reset further down.
        val internals = initialized.get()
        if (internals != null) {
            // The tracker is stopped before the queue is cleared and closed so nothing writes to
            // it afterwards.
            internals.tracker.stop()
            internals.durableQueue.clear()
            internals.durableQueue.close()
            internals.ackService.clear()
            internals.permissionGate.setActivity(null)
        }
        // Only the children are cancelled. The scope itself stays usable for the next init().
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
        initialized.set(null)
        state.value = RegistrationState.Uninitialized
        synchronized(initListenersLock) {
            initListeners.clear()
            // Re-arms the once-only guard for the next init().
            initEmitted = false
        }
        router.clearForTests()
        telemetry.clearForTests()
        internals?.fcmTokenService?.resetForTests()
        testFcmTokenProvider = null
        identifierChanged.clearForTests()
        ColdStartAckSender.directAckSentStore.clear()
        SwanLogger.setEnabled(false)
    }

    /**
     * Test seam: install a custom [FcmTokenProvider] before [Swan.init]
     * runs. [resetForTests] clears the override.
     */
    internal fun setFcmTokenProviderForTests(provider: FcmTokenProvider) {
        testFcmTokenProvider = provider
    }

    /**
     * Test seam: read the FCM state directly. Returns null when the SDK isn't
     * initialized.
     */
    internal fun fcmStateForTests(): FcmPushState? {
        val internals = initialized.get() ?: return null
        return internals.fcmTokenService.state.value
    }

    /**
     * Test seam: flush the durable queue synchronously.
     */
    internal fun flushBlockingForTests() {
        val internals = initialized.get() ?: return
        // Blocks the calling thread until the queue flush finishes.
        runBlocking { FlushBlockingForTests(internals)() }
    }

    /**
     * Volatile so a provider set on a test thread is visible to init() on another thread.
     */
    @Volatile private var testFcmTokenProvider: FcmTokenProvider? = null

    /**
     * Resolve the ack URL by environment.
     */
    @JvmStatic
    internal fun resolveAckUrl(production: Boolean): String =
        if (production) WEBHOOK_PROD_URL else WEBHOOK_STAGE_URL

}
