package unnamed

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function1
import ru.sozvuk.player.QueueItemRecord

/**
 * The body of each async function that definition() registers, picked by n: 0 skipToPrevious,
 * 1 stop, 2 getSnapshot, 3 play, 4 pause, 5 skipToNext, 6 skipTo, 7 setRepeatMode,
 * 8 setShuffleEnabled, 9 setQueue, 10 seekTo. args are the converted JavaScript arguments.
 */
class PromiseFunctionBody(val module: PlayerModule, val n: Int) : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        module.runWhenConnected(promise, PlayerCommand(n, args))
    }
}

/**
 * The same bodies for a function whose only argument is not a Promise: it comes first in args.
 */
class ArgumentFunctionBody(val module: PlayerModule, val n: Int) : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        module.runWhenConnected(args[0] as Promise, PlayerCommand(n, args.copyOfRange(1, args.size)))
        return Unit
    }
}

/**
 * The inverse of sendPlaybackState's repeatMode: "one" is 1, "all" is 2, anything else 0.
 */
fun repeatModeOf(mode: String): Int = when (mode) {
    "one" -> Player.REPEAT_MODE_ONE
    "all" -> Player.REPEAT_MODE_ALL
    else -> Player.REPEAT_MODE_OFF
}

/**
 * What function n does with the controller; commands give null, getSnapshot a map.
 */
class PlayerCommand(val n: Int, val args: Array<Any?>) : Function1<MediaController, Any?> {
    override fun invoke(controller: MediaController): Any? {
        when (n) {
            0 -> controller.seekToPreviousMediaItem()
            1 -> controller.stop()
            2 -> {
                val duration = controller.duration
                return mapOf(
                    "index" to controller.currentMediaItemIndex,
                    "id" to controller.currentMediaItem?.mediaId,
                    "positionMs" to controller.currentPosition,
                    // An unknown duration is reported as zero, as in sendPosition.
                    "durationMs" to if (duration < 0L) 0L else duration,
                    "isPlaying" to controller.isPlaying,
                )
            }
            3 -> controller.play()
            4 -> controller.pause()
            5 -> controller.seekToNextMediaItem()
            6 -> controller.seekTo(args[0] as Int, 0L)
            7 -> controller.repeatMode = repeatModeOf(args[0] as String)
            8 -> controller.shuffleModeEnabled = args[0] as Boolean
            9 -> {
                val items = (args[0] as List<*>).map {
                    val item = it as QueueItemRecord
                    MediaItem.Builder().setMediaId(item.id).setUri(item.url).build()
                }
                controller.setMediaItems(items, args[1] as Int, args[2] as Long)
                controller.prepare()
                controller.playWhenReady = args[3] as Boolean
                (args[4] as String?)?.let { controller.repeatMode = repeatModeOf(it) }
            }
            else -> controller.seekTo(args[0] as Long)
        }
        return null
    }
}
