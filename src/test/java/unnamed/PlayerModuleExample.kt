/*
 * Scripts one session against the module the way the host would. It reads the module's class name
 * from expo-module.config.json, creates the module by reflection and gives it an AppContext that
 * prints each event. It then calls async functions by name and prints how each promise settles,
 * without asserting anything.
 */
package unnamed

import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.Module
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the React Native host: loads the module that expo-module.config.json registers, calls its
 * functions by name with JavaScript values and prints what comes back. Run it alone:
 * mvn -q test -Dtest=PlayerModuleExample
 */
@RunWith(RobolectricTestRunner::class)
class PlayerModuleExample {
    @Test
    fun run() {
        val config = JSONObject(File("expo-module.config.json").readText())
        val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
        // The listed class must extend Module and have a no-argument constructor, or this line
        // throws.
        val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
        val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
        module.appContext = AppContext(reactContext) { name, body -> println("  event $name $body") }
        val definition = module.definition()
        println("module ${definition.name}, events ${definition.eventNames}")
        val mainLooper = shadowOf(Looper.getMainLooper())

        fun call(name: String, vararg args: Any?) {
            println("$name${args.toList()}")
            val promise = object : Promise {
                override fun resolve(value: Any?) = println("  resolved $value")

                override fun reject(code: String, message: String?, cause: Throwable?) = println("  rejected $code: $message")
            }
            definition.asyncFunctions.getValue(name).call(args.toList(), promise)
            // Runs everything the call posted to the main looper, the connection included, before
            // the next call is printed.
            mainLooper.idle()
        }

        val items = listOf(
            mapOf("id" to "track-1", "url" to "https://media.example/track-1.mp3"),
            mapOf("id" to "track-2", "url" to "https://media.example/track-2.mp3"),
        )
        // The numbers are Doubles, as JavaScript sends them; the function's argument types convert
        // them before the body casts them to Int or Long.
        call("setQueue", items, 0.0, 0.0, true, null)
        println("(1.2 s pass)")
        // Moves the clock on so that position events can fire while the item plays.
        mainLooper.idleFor(Duration.ofMillis(1200))
        call("seekTo", 30000.0)
        call("skipToNext")
        call("setRepeatMode", "all")
        call("setShuffleEnabled", true)
        call("getSnapshot")
        call("pause")
        call("stop")
        println("MODULE_DESTROY")
        // Fires the teardown listener directly; the idle after it shows that no further position
        // events arrive.
        definition.eventListeners.getValue(EventName.MODULE_DESTROY).call()
        mainLooper.idleFor(Duration.ofMillis(1200))
    }
}
