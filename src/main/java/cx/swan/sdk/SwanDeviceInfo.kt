/*
 * Plain value holder for device and identity fields, where nullable ones may be absent and
 * equality compares every field.
 */
package cx.swan.sdk

data class SwanDeviceInfo(
    val platform: String,
    val osModal: Int,
    val deviceModal: String,
    val deviceBrand: String,
    val deviceId: String?,
    val generatedCDID: String?,
    val currentCDID: String?,
    val identifier: String?,
    val location: SwanLocation?,
)
