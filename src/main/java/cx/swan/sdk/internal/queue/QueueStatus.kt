package cx.swan.sdk.internal.queue

/** Statuses a queued row can hold, identified by [wire]. */
internal enum class QueueStatus(val wire: String) {
    /** Enqueued before registration. */
    PRE_REG("pre_reg"),

    /** Waiting to be sent. */
    PENDING("pending"),

    /** Part of a batch in flight. */
    SENDING("sending"),

    /** Rejected or out of retries. */
    FAILED("failed"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on wire; an unknown value throws IllegalStateException
         * rather than returning null.
         */
        fun fromWire(value: String): QueueStatus =
            entries.firstOrNull { it.wire == value }
                ?: error("Unknown QueueStatus '$value'")
    }
}
