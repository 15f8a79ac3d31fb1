/*
 * The host Application registers a logging listener for each SDK callback it handles and then
 * starts the SDK in production mode. The listeners are added before Swan.init, so they are already
 * in place when init begins.
 */
package cx.swan.example

import android.app.Application
import cx.swan.sdk.Swan
import cx.swan.sdk.SwanConfig

/** The example host's Application: registers the listeners a host registers, then starts the SDK. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Swan.addDeviceRegisteredListener { say("device registered: deviceId=${it.deviceId} CDID=${it.generatedCDID}") }
        Swan.addDeviceRegistrationFailedListener { say("device registration failed: ${it.error.message}") }
        Swan.addNotificationOpenedListener { say("notification opened: $it") }
        Swan.addDeepLinkOpenedListener { say("deep link opened: $it") }
        Swan.addPushNotificationReceivedListener {
            say("push received: ${it.messageId} '${it.title}'")
            // Each received push that carries a message id is acknowledged as delivered. A push
            // without an id gets no ack.
            it.messageId?.let(Swan::ackPushDelivered)
        }
        Swan.addSwanIdentifierChangedListener { say("identifier changed: ${it.swanIdentifier} (${it.source})") }
        Swan.addPushTokenRegisteredListener { say("push token registered: ${it.token}") }
        Swan.addPushTokenRegistrationFailedListener { say("push token failed: ${it.error.message}") }
        Swan.init(this, APP_ID, SwanConfig.Builder().setProduction(true).build())
    }

    companion object {
        const val APP_ID = "example-app"

        /**
         * All host output goes through here, with each line tagged [host].
         */
        fun say(line: String) = println("[host] $line")
    }
}
