/*
 * Converts SwanCredentials to and from separate string entries in a KeyValueStore, so the same
 * code runs on SharedPreferences or on an in-memory map in JVM tests. save writes every field
 * under its own key, read rebuilds the object from those keys, and clear empties the backing
 * store. Location is split across four keys and is rebuilt only when latitude, longitude and
 * timestamp all parse.
 */
package cx.swan.sdk.internal.storage

import android.content.Context

/**
 * Pure-JVM-testable store for the SDK's persisted credentials.
 */
class CredentialsStore(private val store: KeyValueStore) {

    /**
     * This secondary constructor backs the store with the SharedPreferences file named by
     * PREFS_NAME.
     */
    constructor(context: Context) : this(
        SharedPreferencesKeyValueStore.fromContext(context, PREFS_NAME)
    )

    fun read(): SwanCredentials? {
        // These three required fields short-circuit: if any one is absent, read returns null
        // rather than partial credentials.
        val deviceId = store.getString(KEY_DEVICE_ID) ?: return null
        val generatedCDID = store.getString(KEY_GENERATED_CDID) ?: return null
        val appId = store.getString(KEY_APP_ID) ?: return null
        val location = run {
            val lat = store.getString(KEY_LOCATION_LAT)?.toDoubleOrNull()
            val lon = store.getString(KEY_LOCATION_LON)?.toDoubleOrNull()
            val acc = store.getString(KEY_LOCATION_ACCURACY)?.toDoubleOrNull()
            val ts = store.getString(KEY_LOCATION_TIMESTAMP)?.toLongOrNull()
            // Accuracy may be missing or unparsable without dropping the location, but for example
            // lat "1.5", lon "2" and ts "abc" give a null location, because "abc" fails
            // toLongOrNull.
            if (lat != null && lon != null && ts != null) {
                PersistedLocation(lat, lon, acc, ts)
            } else {
                null
            }
        }
        return SwanCredentials(
            appId = appId,
            deviceId = deviceId,
            generatedCDID = generatedCDID,
            currentCDID = store.getString(KEY_CURRENT_CDID),
            identifier = store.getString(KEY_IDENTIFIER),
            pushNotificationToken = store.getString(KEY_PUSH_TOKEN),
            ackUrl = store.getString(KEY_ACK_URL),
            location = location,
        )
    }

    fun save(credentials: SwanCredentials) {
        store.putString(KEY_APP_ID, credentials.appId)
        store.putString(KEY_DEVICE_ID, credentials.deviceId)
        store.putString(KEY_GENERATED_CDID, credentials.generatedCDID)
        // Null values are passed through, so an older stored value does not survive a save.
        store.putString(KEY_CURRENT_CDID, credentials.currentCDID)
        store.putString(KEY_IDENTIFIER, credentials.identifier)
        store.putString(KEY_PUSH_TOKEN, credentials.pushNotificationToken)
        store.putString(KEY_ACK_URL, credentials.ackUrl)
        credentials.location?.let {
            store.putString(KEY_LOCATION_LAT, it.latitude.toString())
            store.putString(KEY_LOCATION_LON, it.longitude.toString())
            store.putString(KEY_LOCATION_ACCURACY, it.accuracy?.toString())
            store.putString(KEY_LOCATION_TIMESTAMP, it.timestamp.toString())
        } ?: run {
            // Without a location, all four keys are set to null, so read cannot rebuild a stale
            // location from an earlier save.
            store.putString(KEY_LOCATION_LAT, null)
            store.putString(KEY_LOCATION_LON, null)
            store.putString(KEY_LOCATION_ACCURACY, null)
            store.putString(KEY_LOCATION_TIMESTAMP, null)
        }
    }

    /**
     * This empties the entire backing store, not only the keys listed below.
     */
    fun clear() {
        store.clear()
    }

    companion object {
        const val PREFS_NAME = "swan_credentials"
        const val KEY_APP_ID = "appId"
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_GENERATED_CDID = "generatedCDID"
        const val KEY_CURRENT_CDID = "currentCDID"
        const val KEY_IDENTIFIER = "identifier"
        const val KEY_PUSH_TOKEN = "pushNotificationToken"
        const val KEY_ACK_URL = "ackUrl"
        const val KEY_LOCATION_LAT = "location_latitude"
        const val KEY_LOCATION_LON = "location_longitude"
        const val KEY_LOCATION_ACCURACY = "location_accuracy"
        const val KEY_LOCATION_TIMESTAMP = "location_timestamp"
    }
}
