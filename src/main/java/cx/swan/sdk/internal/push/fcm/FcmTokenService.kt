package cx.swan.sdk.internal.push.fcm

import cx.swan.sdk.internal.SwanLogger
import cx.swan.sdk.internal.storage.CredentialsStore
import cx.swan.sdk.internal.telemetry.TelemetryEmitter
import cx.swan.sdk.internal.telemetry.TelemetryEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Top-level FCM lifecycle coordinator.
 *
 * Owns the `state` flow and wires the downstream concerns together:
 *
 * ```
 *   FcmTokenProvider.getToken()  ──▶  registerToken(token)
 *                                          │
 *                                          ▼
 *                          CredentialsStore.read()
 *                                          │
 *                                          ▼
 *                          PushSubscriptionService.subscribe(token)
 *                                          │
 *                                          ▼
 *                          credentials.copy(pushNotificationToken = …) saved
 *                                          │
 *                                          ▼
 *                                   state ─▶ Active(token)
 * ```
 *
 * - [CredentialsStore] is the persistence layer for the FCM token via
 *   `pushNotificationToken` on the stored credentials; [currentToken] falls
 *   back to it when no token is active.
 * - [FcmTokenProvider] supplies and deletes the FCM token.
 * - [PushSubscriptionService] subscribes / unsubscribes the token on the server.
 *
 * **Token-not-ready ordering:**
 * [registerToken] fails if the credentials have not yet been cached via
 * `CredentialsStore.save` (state moves to [FcmPushState.Error] and a
 * telemetry event is emitted). The token is parked in [pendingToken] and can
 * be drained later through [flushPendingTokenIfAvailable].
 *
 * When [pushEnabled] is `false` the service is a no-op: [state] stays at
 * [FcmPushState.Disabled], no FCM token is requested, and no subscription is
 * ever issued.
 */
internal class FcmTokenService(
    private val provider: FcmTokenProvider,
    private val subscriptionService: PushSubscriptionService,
    private val credentialsStore: CredentialsStore,
    private val telemetry: TelemetryEmitter,
    private val pushEnabled: Boolean = true,
) {

    /**
     * The service starts as Disabled and leaves it only through initialize or requestToken.
     */
    private val _state = MutableStateFlow<FcmPushState>(FcmPushState.Disabled)

    /** Logical FCM push lifecycle state. Replays the latest value to new collectors. */
    val state: StateFlow<FcmPushState> = _state.asStateFlow()

    /**
     * Most recent FCM token that could not be registered because the
     * credentials were not yet loaded (`CredentialsStore.read()` returned
     * null). [flushPendingTokenIfAvailable] drains it and forwards it to
     * [registerToken].
     */
    private val pendingToken = AtomicReference<String?>(null)

    /** True once a token has been registered and the state is [FcmPushState.Active]. */
    val isReady: Boolean
        get() = _state.value is FcmPushState.Active

    /** Current registered FCM token, or `null` if none yet. */
    fun currentToken(): String? {
        // In any state other than Active, including Error and TokenPending, this falls back to the
        // persisted token. After a restart, the last saved token is returned before any new
        // registration.
        return when (val s = _state.value) {
            is FcmPushState.Active -> s.token
            else -> credentialsStore.read()?.pushNotificationToken
        }
    }

    /**
     * Initialize the FCM push subsystem. When [pushEnabled] is `false` the
     * state stays at [FcmPushState.Disabled]; otherwise the state moves to
     * [FcmPushState.Ready].
     */
    fun initialize() {
        if (!pushEnabled) {
            SwanLogger.d(TAG, "initialize(): push disabled in SwanConfig; staying Disabled.")
            return
        }
        // The state goes straight on to Ready, so StateFlow conflation means collectors may never
        // observe Initializing. Any earlier state, including Active or Error, is replaced by
        // Ready.
        if (_state.value == FcmPushState.Disabled) {
            _state.value = FcmPushState.Initializing
        }
        _state.value = FcmPushState.Ready
    }

    /**
     * Pull the current FCM token from [FcmTokenProvider] and register it
     * against the active credentials.
     *
     * Returns the registered token on success, `null` when no token is
     * available yet, or a failure (plus a telemetry event) when the token
     * could not be obtained.
     */
    suspend fun requestToken(): Result<String?> = withContext(Dispatchers.IO) {
        // A disabled service returns a failure rather than success(null), so callers can tell
        // "disabled" apart from "no token yet".
        if (!pushEnabled) {
            SwanLogger.d(TAG, "requestToken(): push disabled in SwanConfig.")
            return@withContext Result.failure(IllegalStateException("Push disabled"))
        }
        if (_state.value is FcmPushState.Disabled) {
            // First entry — promote Disabled -> Ready.
            initialize()
        }
        // The state is set before the provider call. When the provider returns a null or blank
        // token, it stays TokenPending.
        _state.value = FcmPushState.TokenPending
        return@withContext provider.getToken().fold(
            onSuccess = { token ->
                if (token.isNullOrBlank()) {
                    // Permission may still be propagating. Stay in
                    // TokenPending so callers can observe state.
                    SwanLogger.d(TAG, "no FCM token available yet (permission likely pending)")
                    // Success(null) separates "no token yet" from a failure. No telemetry is
                    // emitted and nothing is parked.
                    Result.success(null)
                } else {
                    registerToken(token)
                }
            },
            onFailure = { err ->
                SwanLogger.w(TAG, "getToken() failed: ${err.message}")
                _state.value = FcmPushState.Error(err)
                telemetry.emit(TelemetryEvent.PushTokenRegistrationFailed(err))
                Result.failure(err)
            },
        )
    }

    /**
     * Register [token] against the active credentials and subscribe it via
     * [PushSubscriptionService].
     *
     * Returns [Result.failure] + emits
     * [TelemetryEvent.PushTokenRegistrationFailed] when the credentials have
     * not yet been resolved via [CredentialsStore.read]; the token is then
     * parked for [flushPendingTokenIfAvailable].
     *
     * On success `credentialsStore.save(creds.copy(pushNotificationToken = token))`
     * persists the token for future [currentToken] reads + restart-survival.
     */
    suspend fun registerToken(token: String): Result<String> = withContext(Dispatchers.IO) {
        if (!pushEnabled) {
            SwanLogger.d(TAG, "registerToken(): push disabled in SwanConfig.")
            return@withContext Result.failure(IllegalStateException("Push disabled"))
        }
        // A blank token is rejected before the credentials are read. It is never parked and the
        // state is left unchanged.
        if (token.isBlank()) {
            val err = IllegalArgumentException("registerToken: token must be non-empty")
            telemetry.emit(TelemetryEvent.PushTokenRegistrationFailed(err))
            return@withContext Result.failure(err)
        }

        val cached = credentialsStore.read()
        if (cached == null) {
            // Cache the most recent FCM token so [flushPendingTokenIfAvailable]
            // can drain it once [CredentialsStore] is populated. Last-wins
            // semantics (`set`, not CAS) — a fast token rotation overwrites
            // the prior value.
            pendingToken.set(token)
            SwanLogger.w(TAG, "registerToken: credentials not yet loaded; cached pending token, will auto-retry on credentials-available")
            // The state becomes Error even though the token is parked. A later flush can move it
            // to Active.
            val err = IllegalStateException("device-register not complete; retry after deviceRegistered")
            _state.value = FcmPushState.Error(err)
            telemetry.emit(TelemetryEvent.PushTokenRegistrationFailed(err))
            return@withContext Result.failure(err)
        }

        // Already registered with the same token AND the credentials still
        // carry it — no-op.
        val current = _state.value
        // Skipping needs both the in-memory Active token and the persisted token to match.
        // onTokenRefreshed clears the persisted copy to force a new subscribe here.
        if (current is FcmPushState.Active &&
            current.token == token &&
            cached.pushNotificationToken == token
        ) {
            SwanLogger.d(TAG, "registerToken: token unchanged, skipping POST")
            return@withContext Result.success(token)
        }

        // TokenPending covers the server subscribe. Credentials are saved only after subscribe
        // succeeds, so a failed subscribe persists nothing.
        _state.value = FcmPushState.TokenPending
        subscriptionService.subscribe(token).fold(
            onSuccess = {
                // Persist the token so it survives process restart and
                // [currentToken] doesn't flicker to null on cold start. Read again so changes
                // saved during the subscribe are kept.
                credentialsStore.save((credentialsStore.read() ?: cached).copy(pushNotificationToken = token))
                _state.value = FcmPushState.Active(token)
                telemetry.emit(TelemetryEvent.PushTokenRegistered(token))
                SwanLogger.d(TAG, "FCM token registered + persisted")
                // Clear the cached pending token only if it still matches
                // the value just registered; a newer one stays parked.
                pendingToken.compareAndSet(token, null)
                Result.success(token)
            },
            onFailure = { err ->
                _state.value = FcmPushState.Error(err)
                telemetry.emit(TelemetryEvent.PushTokenRegistrationFailed(err))
                Result.failure(err)
            },
        )
    }

    /**
     * Drain a cached pending FCM token (parked by [registerToken] in the
     * credentials-not-loaded branch). Returns:
     *  - `null` if no pending token existed,
     *  - the drained token on success, or
     *  - [Result.failure] if [registerToken] itself failed.
     *
     * Subsequent calls return `null` until another token is parked in
     * [pendingToken].
     *
     * If [pushEnabled] is `false` this returns `null` immediately.
     */
    suspend fun flushPendingTokenIfAvailable(): Result<String?> {
        // A disabled service returns success(null) here, unlike the other entry points, which
        // return a failure.
        if (!pushEnabled) return Result.success(null)
        // getAndSet claims the parked token atomically, so two concurrent flushes cannot both
        // register the same value. The second flush sees null and returns success(null).
        val drained = pendingToken.getAndSet(null) ?: return Result.success(null)
        // Only the length is logged, never the token itself.
        SwanLogger.d(TAG, "flushPendingTokenIfAvailable: draining cached pending token (length=${drained.length})")
        // If the credentials are still missing, registerToken parks the token again, so a failed
        // flush does not lose it.
        return registerToken(drained)
    }

    /**
     * Test accessor for the cached pending FCM token. Returns `null` if no
     * token is parked.
     */
    internal fun pendingTokenForTests(): String? = pendingToken.get()

    /**
     * Handles a rotated FCM token: emits telemetry, clears the persisted
     * token and registers the new one again.
     */
    suspend fun onTokenRefreshed(newToken: String): Result<String> = withContext(Dispatchers.IO) {
        if (!pushEnabled) {
            SwanLogger.d(TAG, "onTokenRefreshed(): push disabled in SwanConfig; ignoring rotation.")
            return@withContext Result.failure(IllegalStateException("Push disabled"))
        }
        SwanLogger.d(TAG, "onTokenRefreshed: (length=${newToken.length})")
        telemetry.emit(TelemetryEvent.PushTokenRefreshed(newToken))
        // Clear the persisted token so registerToken re-POSTs rather than
        // no-opping on the "unchanged" branch.
        credentialsStore.read()?.let { creds -> credentialsStore.save(creds.copy(pushNotificationToken = null)) }
        _state.value = FcmPushState.TokenPending
        // registerToken checks the credentials again. If they are missing, newToken is parked for
        // a later flush.
        registerToken(newToken)
    }

    /**
     * Unsubscribe the token on the server and clear local persistence.
     * Returns `false` if no credentials are stored, `true` if the server
     * unsubscribe succeeded, or its failure otherwise.
     */
    suspend fun unsubscribe(): Result<Boolean> = withContext(Dispatchers.IO) {
        // With no stored credentials, no server call is made, the state is left as it was and the
        // FCM token is not deleted. This path does not check pushEnabled.
        val cached = credentialsStore.read() ?: return@withContext Result.success(false)
        // The server result is captured first. The local token is then cleared and the state reset
        // whether or not that call failed.
        val result = subscriptionService.unsubscribe()
        // Always strip the local token even when the server call failed, keeping changes saved
        // during the call.
        credentialsStore.save((credentialsStore.read() ?: cached).copy(pushNotificationToken = null))
        // The state becomes Ready even when the server unsubscribe failed.
        _state.value = FcmPushState.Ready
        // Best-effort drop of the FCM client-side registration too;
        // failures are ignored.
        runCatching { provider.deleteToken() }
        // A server failure is passed through unchanged, even though the local token has already
        // been cleared.
        result.map { true }
    }

    /**
     * Resets in-memory state. Test-only.
     */
    internal fun resetForTests() {
        // Only the state is reset. A token parked in pendingToken stays in place.
        _state.value = FcmPushState.Disabled
    }

    private companion object {
        private const val TAG = "Swan.FcmTokenService"
    }
}
