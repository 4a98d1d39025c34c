/*
 * Drives PlayerModule through its definition as the JavaScript host would, on Robolectric's paused
 * main looper, and checks the settled promises, the sent events and the connection fields. Each
 * test gets a fresh module whose AppContext records events in order. The stub player decodes
 * nothing, so positions come from the clock and durations read as zero.
 */
package unnamed

import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerModuleTest {
    private val module = PlayerModule()
    private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication())
    /**
     * Every event the module sent, as name and body, in the order it came.
     */
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    /** Each settled call as "name=value", or "name!code" for a rejection, in the order they settled. */
    private val results = mutableListOf<String>()
    /**
     * The value of the latest resolved call; snapshot reads it after idling.
     */
    private var lastValue: Any? = null
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private lateinit var definition: ModuleDefinitionData

    @Before
    fun setUp() {
        module.appContext = AppContext(reactContext) { name, body -> events += name to body }
        definition = module.definition()
    }

    /**
     * Only hands the call to the function component; its work waits on the main looper, so nothing
     * settles until the test idles it.
     */
    private fun call(name: String, vararg args: Any?) {
        definition.asyncFunctions.getValue(name).call(args.toList(), object : Promise {
            override fun resolve(value: Any?) {
                results += "$name=$value"
                lastValue = value
            }

            override fun reject(code: String, message: String?, cause: Throwable?) {
                results += "$name!$code"
            }
        })
    }

    /**
     * Ids are t0, t1 and so on by position; the queue starts at item 0, position 0, already
     * playing, and the looper is drained so the connection completes.
     */
    private fun setQueue(vararg urls: String, repeatMode: String? = null) {
        val items = urls.mapIndexed { index, url -> mapOf("id" to "t$index", "url" to url) }
        call("setQueue", items, 0.0, 0.0, true, repeatMode)
        mainLooper.idle()
    }

    private fun snapshot(): Map<*, *> {
        call("getSnapshot")
        mainLooper.idle()
        return lastValue as Map<*, *>
    }

    /**
     * Throws if no such event was sent, and also on an event whose body is null.
     */
    private fun last(event: String) = events.last { it.first == event }.second!!

    @Test
    fun setQueueLoadsAndPlaysTheItemsAndSnapshotReportsThem() {
        setQueue("https://a.example/0.mp3", "https://a.example/1.mp3")
        assertEquals(listOf("setQueue=null"), results)
        assertEquals(mapOf("index" to 0, "id" to "t0"), last("onTrackChange"))
        assertEquals(true, last("onPlaybackState")["isPlaying"])
        // While playing, a second of clock moves the position to 1000 ms; the stub's unknown
        // duration shows as 0.
        mainLooper.idleFor(Duration.ofMillis(1000))
        assertEquals(mapOf("positionMs" to 1000L, "durationMs" to 0L), last("onPosition"))
        assertEquals(mapOf("index" to 0, "id" to "t0", "positionMs" to 1000L, "durationMs" to 0L, "isPlaying" to true), snapshot())
    }

    @Test
    fun playPauseSeekAndStopDriveThePlayer() {
        setQueue("https://a.example/0.mp3")
        call("pause")
        mainLooper.idle()
        assertEquals(false, snapshot()["isPlaying"])
        call("seekTo", 42000.0)
        call("play")
        mainLooper.idle()
        assertEquals(mapOf("index" to 0, "id" to "t0", "positionMs" to 42000L, "durationMs" to 0L, "isPlaying" to true), snapshot())
        call("stop")
        mainLooper.idle()
        assertEquals(false, last("onPlaybackState")["isPlaying"])
        assertTrue(results.containsAll(listOf("pause=null", "seekTo=null", "play=null", "stop=null")))
    }

    @Test
    fun skipsMoveThroughTheQueueAndSendOnTrackChange() {
        setQueue("https://a.example/0.mp3", "https://a.example/1.mp3", "https://a.example/2.mp3")
        call("skipToNext")
        mainLooper.idle()
        assertEquals(mapOf("index" to 1, "id" to "t1"), last("onTrackChange"))
        // Playing for a second first shows that skipTo starts the new item at position 0.
        mainLooper.idleFor(Duration.ofMillis(1000))
        call("skipTo", 2.0)
        mainLooper.idle()
        assertEquals(mapOf("index" to 2, "id" to "t2"), last("onTrackChange"))
        assertEquals(0L, snapshot()["positionMs"])
        // At the last item with repeat off there is no next item.
        assertEquals(false, last("onPlaybackState")["hasNext"])
        call("skipToPrevious")
        mainLooper.idle()
        assertEquals(mapOf("index" to 1, "id" to "t1"), last("onTrackChange"))
    }

    @Test
    fun repeatModesMapBothWaysAndShuffleIsReported() {
        setQueue("https://a.example/0.mp3", repeatMode = "one")
        assertEquals("one", last("onPlaybackState")["repeatMode"])
        // An unknown mode such as shuffle falls back to off.
        for ((mode, reported) in listOf("all" to "all", "one" to "one", "shuffle" to "off")) {
            call("setRepeatMode", mode)
            mainLooper.idle()
            assertEquals(reported, last("onPlaybackState")["repeatMode"])
        }
        call("setShuffleEnabled", true)
        mainLooper.idle()
        assertEquals(true, last("onPlaybackState")["isShuffled"])
    }

    @Test
    fun callsBeforeTheConnectionAreQueuedAndResolvedInOrderOverOneConnection() {
        call("setQueue", listOf(mapOf("id" to "t0", "url" to "https://a.example/0.mp3")), 0.0, 0.0, false, null)
        call("play")
        // The first task runs setQueue's body, which starts the connection.
        mainLooper.runOneTask()
        val future = module.controllerFuture
        assertNotNull(future)
        // The second runs play, which waits on the same future instead of connecting again;
        // neither call settles before the connection callback runs.
        mainLooper.runOneTask()
        assertSame(future, module.controllerFuture)
        assertTrue(results.isEmpty())
        // Draining completes the connection and settles both calls in the order they were made.
        mainLooper.idle()
        assertEquals(listOf("setQueue=null", "play=null"), results)
        assertEquals(true, snapshot()["isPlaying"])
    }

    @Test
    fun withoutReactContextACallWaitsAndTheNextCallConnectsForBoth() {
        // With no React context no connection starts, and the call stays pending.
        module.appContext.reactContext = null
        call("play")
        mainLooper.idle()
        assertNull(module.controllerFuture)
        assertTrue(results.isEmpty())
        module.appContext.reactContext = reactContext
        call("pause")
        mainLooper.idle()
        // The second call's connection also settles the waiting call, and settles it first.
        assertEquals(listOf("play=null", "pause=null"), results)
    }

    @Test
    fun anItemWhoseUrlHasNoSchemeGivesOnError() {
        // A url without a scheme makes the stub player fail to open the item.
        setQueue("track.mp3")
        assertEquals(mapOf("message" to "Source error: cannot open track.mp3"), last("onError"))
    }

    @Test
    fun moduleDestroyStopsPositionEventsAndDisconnects() {
        setQueue("https://a.example/0.mp3")
        // Destroy stops the poller and releases the controller, whose disconnect clears player and
        // controllerFuture; events are cleared so only later ones count.
        definition.eventListeners.getValue(EventName.MODULE_DESTROY).call()
        events.clear()
        mainLooper.idleFor(Duration.ofMillis(2000))
        assertTrue(events.isEmpty())
        assertFalse(module.mainHandler.hasCallbacks(module.positionPoller))
        assertNull(module.player)
        assertNull(module.controllerFuture)
    }
}
