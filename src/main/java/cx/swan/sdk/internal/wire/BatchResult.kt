/*
 * Serializable result keyed by id with a success flag; the other fields default to null when
 * missing.
 */
package cx.swan.sdk.internal.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class BatchResult(
    val id: String,
    val success: Boolean,
    val CDID: String? = null,
    val profileSwitched: Boolean? = null,
    val error: String? = null,
)
