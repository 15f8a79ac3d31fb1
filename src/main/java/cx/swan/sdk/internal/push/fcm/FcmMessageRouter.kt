package cx.swan.sdk.internal.push.fcm

import cx.swan.sdk.internal.SwanLogger

/**
 * FCM push payload → action mapper.
 *
 * # Decision rules
 *
 * 1. [Decision.SilentDeliveryOnly] + [SilentDeliveryOnly.Reason.SilentFlag]
 *    — `data["silent"] == "true"`. No notification UI is rendered; the ACK
 *    still fires.
 *
 * 2. [Decision.Display] — non-silent payload carrying something that can be
 *    rendered. The `messageId` rides in the decision.
 *
 * 3. [Decision.SilentDeliveryOnly] + [SilentDeliveryOnly.Reason.EmptyPayload]
 *    — non-silent push with no `title`, `body`, or `route`. There is
 *    nothing for the OS to render. Treat as silent for UI purposes but log
 *    a warn so the broken payload is visible.
 */
internal object FcmMessageRouter {

    private const val TAG = "Swan.FcmRouter"

    /** Default Android notification channel id when the payload omits one. */
    const val DEFAULT_CHANNEL_ID = "swan_notifications"

    /**
     * Decision returned by [route]. Sealed so the call site `when` is
     * exhaustive.
     */
    sealed class Decision {

        /** Silent or empty payload — no UI. ACK still fires upstream. */
        data class SilentDeliveryOnly(
            /** Resolved messageId — null if neither data nor transport sent one. */
            val messageId: String?,
            /** Original data map. */
            val rawData: Map<String, String>,
            /** Why no UI was rendered. */
            val reason: Reason,
        ) : Decision() {
            /**
             * 경량 무음 푸시 신호.
             * - [SilentFlag] — 서버가 의도적으로 무음 처리 (`data["silent"] == "true"`).
             *   사용자에게 노출되지 않는다.
             * - [EmptyPayload] — title/body/route 가 모두 없어 렌더링이 불가능.
             *   사용자에게 노출되지 않는다.
             */
            enum class Reason { SilentFlag, EmptyPayload }
        }

        /** Push should be displayed. */
        data class Display(
            /** Resolved messageId — null if neither data nor transport sent one. */
            val messageId: String?,
            /** Extracted presentation fields. */
            val spec: PushNotificationSpec,
            /** Original data map. */
            val rawData: Map<String, String>,
        ) : Decision()
    }

    /**
     * Classify a data-only FCM push payload.
     *
     * @param data FCM data payload (the `data` field of a RemoteMessage).
     *   Empty map is a valid input.
     * @param transportMessageId Transport-level message id (e.g.
     *   `RemoteMessage.getMessageId()`) — fallback for messageId when
     *   `data["messageId"]` is missing or blank. May be null.
     * @param defaultChannelId Android notification channel id to assign to
     *   the rendered notification when the payload does not specify one.
     *   Defaults to [DEFAULT_CHANNEL_ID].
     */
    fun route(
        data: Map<String, String>,
        transportMessageId: String?,
        defaultChannelId: String = DEFAULT_CHANNEL_ID,
    ): Decision {
        // The id is resolved before any branch, so silent and empty decisions still carry it for
        // the ACK.
        val messageId = resolveMessageId(data, transportMessageId)

        // The silent flag is checked first, so it wins even when title or body are present.
        if (isSilent(data)) {
            SwanLogger.d(TAG, "silent push received messageId=$messageId")
            return Decision.SilentDeliveryOnly(
                messageId = messageId,
                rawData = data,
                reason = Decision.SilentDeliveryOnly.Reason.SilentFlag,
            )
        }

        val title = data["title"].orNullIfEmpty()
        val body = data["body"].orNullIfEmpty()
        // "defaultRoute" is read only when "route" is missing or empty.
        val route = data["route"].orNullIfEmpty()
            ?: data["defaultRoute"].orNullIfEmpty() // fallback key — accept both

        // Any one field is enough. A push with only a route is displayed with an empty title and
        // body.
        if (title.isNullOrEmpty() && body.isNullOrEmpty() && route.isNullOrEmpty()) {
            // Non-silent push with zero presentation fields — nothing for the
            // OS to render. Treat as silent (no UI) but log so the broken
            // payload shows up.
            SwanLogger.w(
                TAG,
                "FCM push has no title/body/route — silent-dropping UI, ACK still fires (messageId=$messageId)",
            )
            return Decision.SilentDeliveryOnly(
                messageId = messageId,
                rawData = data,
                reason = Decision.SilentDeliveryOnly.Reason.EmptyPayload,
            )
        }

        // "channelId" wins over "channel_id", and defaultChannelId applies only when both are
        // missing or empty. For example, {channel_id="promo"} gives "promo".
        val channelId = data["channelId"].orNullIfEmpty()
            ?: data["channel_id"].orNullIfEmpty()
            ?: defaultChannelId
        // A missing title or body becomes "", while image and sound stay null.
        val spec = PushNotificationSpec(
            title = title.orEmpty(),
            body = body.orEmpty(),
            channelId = channelId,
            image = data["image"].orNullIfEmpty(),
            route = route,
            sound = data["sound"].orNullIfEmpty(),
            messageId = messageId,
        )
        return Decision.Display(
            messageId = messageId,
            spec = spec,
            rawData = data,
        )
    }

    /**
     * Returns true when [data] flags a silent / background push. The
     * convention is the string `"true"` (case-insensitive) on
     * `data["silent"]`. Any other value (`"false"`, missing key, `"1"`,
     * etc.) is treated as non-silent so the server MUST set the key
     * explicitly to flip the bit.
     */
    internal fun isSilent(data: Map<String, String>): Boolean =
        data["silent"]?.equals("true", ignoreCase = true) == true

    /**
     * Resolve messageId precedence:
     *   1. `data["messageId"]`.
     *   2. [transportMessageId] — `RemoteMessage.getMessageId()`.
     *   3. `null`.
     */
    internal fun resolveMessageId(
        data: Map<String, String>,
        transportMessageId: String?,
    ): String? {
        // A blank data id such as "  " falls through to the transport id. If both are blank, the
        // result is null.
        data["messageId"]?.takeIf { it.isNotBlank() }?.let { return it }
        transportMessageId?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    /**
     * Only an empty string counts as absent. A whitespace-only value such as " " is kept, so a
     * title of " " still makes the push displayable.
     */
    private fun String?.orNullIfEmpty(): String? =
        if (isNullOrEmpty()) null else this
}
