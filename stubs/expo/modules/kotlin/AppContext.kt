// Stand-in for expo-modules-core's AppContext: the host's React context and its JavaScript event sink.
package expo.modules.kotlin

import com.facebook.react.bridge.ReactApplicationContext

class AppContext(
    /** Null once the React instance is gone. */
    var reactContext: ReactApplicationContext?,
    /** The JavaScript side that receives the module's events. */
    val onEvent: (String, Map<String, Any?>?) -> Unit,
) {
    /** The runtime that hosts the module; here the app context itself holds its React context. */
    val hostingRuntimeContext: AppContext
        get() = this
}
