// Stand-in for expo-modules-core's module lifecycle events and their listeners.
package expo.modules.kotlin.events

enum class EventName { MODULE_DESTROY }

class BasicEventListener(eventName: EventName, private val body: () -> Unit) {
    fun call() = body()
}
