package cx.swan.sdk.internal.ack

import android.content.Context
import android.util.Log
import cx.swan.sdk.internal.SwanLogger
import cx.swan.sdk.internal.storage.CredentialsStore

/**
 * Direct POST of a push-tracking ACK that does not go through the SDK
 * singleton.
 *
 * Builds a transient [CredentialsStore], reads identity, marks the
 * `messageId` into [directAckSentStore], then POSTs via the supplied
 * [DirectAckTransport]. When no credentials have been stored yet (first-launch
 * cold start) there is no device id / CDID / appId to POST with, so the ACK is
 * dropped.
 */
object ColdStartAckSender {

    private const val TAG = "Swan.AckColdStart"

    /**
     * Process-lifetime record of `messageId`s the cold-start path has direct-ACK'd.
     */
    @JvmStatic
    internal val directAckSentStore = DirectAckSentStore()

    /**
     * Sends a tracking ACK without going through the SDK singleton.
     *
     * @param context    Any context; the application context is used.
     * @param messageId  The `messageId` from the push payload; a blank value is
     *                   dropped with a warning.
     * @param event      Milestone being reported.
     * @param webhookUrl The webhook URL the ACK is posted to.
     * @param transport  Optional caller-supplied [DirectAckTransport].
     *                   Defaults to a transport constructed with [webhookUrl]
     *                   and the SDK's default OkHttp client.
     * @return `true` if the POST was attempted and reported HTTP 2xx;
     *         `false` otherwise (no credentials, blank messageId, or HTTP failure).
     */
    @JvmStatic
    fun send(
        context: Context,
        messageId: String,
        event: AckEvent,
        webhookUrl: String,
        transport: DirectAckTransport = DirectAckTransport(webhookUrl),
    ): Boolean {
        // Only the application context reaches the store, so the caller's activity or service
        // context is never passed on.
        val store = CredentialsStore(context.applicationContext)
        return send(store, messageId, event, transport, directAckSentStore)
    }

    /**
     * Module-internal overload that takes an explicit [CredentialsStore] and
     * [DirectAckSentStore] instead of an [android.content.Context].
     */
    internal fun send(
        store: CredentialsStore,
        messageId: String,
        event: AckEvent,
        transport: DirectAckTransport,
        directAckSentStore: DirectAckSentStore = ColdStartAckSender.directAckSentStore,
    ): Boolean {
        // Checked before the credentials read, so a blank id costs no storage access and never
        // reaches the sent-store.
        if (messageId.isBlank()) {
            Log.w(TAG, "send: blank messageId; dropping.")
            return false
        }

        val creds = store.read()
        if (creds == null) {
            // No stored credentials yet: nothing to POST with.
            Log.d(
                TAG,
                "send: no credentials yet — first-launch cold start. " +
                    "Dropping $event ACK for $messageId."
            )
            return false
        }

        // commId carries the push messageId. cdid falls back to generatedCDID only when
        // currentCDID is null.
        val payload = AckPayload(
            commId = messageId,
            appId = creds.appId,
            cdid = creds.currentCDID ?: creds.generatedCDID,
            event = event,
            deviceId = creds.deviceId,
        )
        // Mark the messageId before POSTing.
        directAckSentStore.mark(messageId)
        // The mark is not undone when post returns false, so contains() still reports this
        // messageId for the TTL window after a failed POST.
        val ok = transport.post(payload)
        SwanLogger.d(
            TAG,
            "send (cold-start): event=$event messageId=$messageId transport=cold-start ok=$ok"
        )
        // When this is false, credentials were present and a POST was attempted; the two earlier
        // returns cover the no-POST cases.
        return ok
    }
}
