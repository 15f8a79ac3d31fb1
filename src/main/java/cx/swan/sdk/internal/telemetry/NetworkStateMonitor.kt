package cx.swan.sdk.internal.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches network connectivity and emits [TelemetryEvent.NetworkStateChanged]
 * exactly on transitions. The listener is registered with the application
 * Context; it is never removed.
 *
 * CONCURRENCY: state transitions are gated by comparing the new value to the
 * cached previous value.
 */
internal class NetworkStateMonitor(
  private val emitter: TelemetryEmitter,
) {

  private val started = AtomicBoolean(false)

  @Volatile
  private var currentlyOnline: Boolean = false

  val currentIsOnline: Boolean get() = currentlyOnline

  /**
   * Begin observing connectivity. Idempotent — repeated invocations after
   * a success are no-ops.
   *
   * @param context an Application Context (NOT an Activity context); if a
   *   UI Context is passed it is converted via [Context.getApplicationContext].
   */
  fun start(context: Context) {
    if (!started.compareAndSet(false, true)) return
    val cm = context.applicationContext
      .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    if (cm == null) {
      Log.w(TAG, "ConnectivityManager unavailable; network telemetry disabled.")
      return
    }

    // Seed the initial state synchronously from the active network.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      val active = cm.activeNetwork
      val caps = active?.let { cm.getNetworkCapabilities(it) }
      // Below API 23 the seed stays false, so the first onAvailable emits an online event.
      currentlyOnline = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    val request = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build()

    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        emitTransition(isOnline = true)
      }

      // Losing one network does not mean offline, since another network may still offer internet,
      // so the default network is checked again. Below API 23 any loss counts as offline.
      override fun onLost(network: Network) {
        // Double-check by querying the active default network.
        val stillOnline = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          val active = cm.activeNetwork
          active != null && cm.getNetworkCapabilities(active)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } else {
          false
        }
        emitTransition(isOnline = stillOnline)
      }
    }

    runCatching {
      cm.registerNetworkCallback(request, cb)
    }.onFailure {
      Log.w(TAG, "registerNetworkCallback failed: ${it.message}")
      // Clearing the flag lets a later start retry. A missing ConnectivityManager leaves it set,
      // so later calls stay no-ops.
      started.set(false)
    }
  }

  /** Test helper that simulates a state change without Android callbacks. */
  fun simulateTransition(isOnline: Boolean) {
    emitTransition(isOnline)
  }

  private fun emitTransition(isOnline: Boolean) {
    val prior = currentlyOnline
    // The cache is written before the comparison, so repeating the current value emits nothing.
    currentlyOnline = isOnline
    if (prior == isOnline) return // no transition
    emitter.emit(TelemetryEvent.NetworkStateChanged(isOnline = isOnline))
  }

  /** Test helper: explicit seed without firing an event. */
  internal fun seedInitialStateForTests(isOnline: Boolean) {
    // Later transitions are compared against this value, so the matching state emits nothing.
    currentlyOnline = isOnline
  }

  private companion object {
    const val TAG = "Swan.NetMonitor"
  }
}
