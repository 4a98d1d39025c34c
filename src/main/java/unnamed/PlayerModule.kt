/*
 * Exposes a media player controller to JavaScript as an Expo module, with playback commands
 * resolved through promises and playback updates pushed back as events. definition() registers the
 * module's event names and its async functions (setQueue, play, pause, seekTo, skip, repeat,
 * shuffle, stop, getSnapshot), each backed by a PromiseFunctionBody with its argument types.
 * runWhenConnected is the gate for work that needs the controller. It runs a block at once when
 * player is set. Otherwise it queues the promise in pendingCalls and starts at most one connection
 * to the playback service, tracked by controllerFuture. sendPosition and sendPlaybackState turn
 * the controller's current values into onPosition and onPlaybackState events, and positionPoller
 * repeats the position event every 500 ms on the main thread.
 */
package unnamed

import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Trace
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.MediaController
import androidx.media3.session.MediaControllerHolder
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.BasicEventListener
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.AsyncFunctionWithPromiseComponent
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.functions.TypedAsyncFunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.AnyType
import expo.modules.kotlin.types.AnyTypeCache
import expo.modules.kotlin.types.descriptors.PTypeDescriptor
import expo.modules.kotlin.types.descriptors.TypeDescriptor
import expo.modules.kotlin.types.descriptors.toRawTypeDescriptor
import expo.modules.kotlin.types.descriptors.toTypeDescriptor
import java.util.concurrent.Executor
import kotlin.jvm.functions.Function1
import kotlin.reflect.typeOf
import ru.sozvuk.player.QueueItemRecord
import ru.sozvuk.player.SozvukPlaybackService

class PlayerModule : Module() {
    /**
     * Null until a connected controller is stored here. While it is null, runWhenConnected queues
     * work instead of running it, positionPoller skips sending, and sendPlaybackState returns
     * without an event.
     */
    var player: MediaController? = null
    /**
     * Set only after a connection attempt has obtained a React context and built the controller.
     * Its non-null value is what keeps later runWhenConnected calls from building a second
     * controller.
     */
    var controllerFuture: MediaControllerHolder? = null
    /**
     * Each promise is kept with the block that will produce its result, in the order the calls
     * arrived while player was null.
     */
    val pendingCalls = mutableListOf<Pair<Promise, Function1<MediaController, Any?>>>()
    /**
     * Bound to the main looper, so positionPoller always runs and reschedules itself on the main
     * thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself 500 ms after every run whether or not a player exists, so once started it
     * keeps ticking until it is removed from mainHandler. A tick with no player sends nothing.
     */
    val positionPoller = object : Runnable {
        override fun run() {
            val controller = player
            if (controller != null) {
                sendPosition(controller)
            }
            mainHandler.postDelayed(this, 500)
        }
    }

    val playerListener = PlayerEventListener(this)

    /**
     * This is the listener handed to the controller that runWhenConnected builds.
     */
    val controllerListener = ControllerListener(this)

    /**
     * Reads position and duration fresh on each call and sends both in a single onPosition event.
     * For example, a duration of -1 is sent as durationMs 0, while a position of 1500 is passed
     * through unchanged.
     */
    fun sendPosition(controller: MediaController) {
        val positionMs = controller.currentPosition
        val duration = controller.duration
        sendEvent(
            "onPosition",
            mapOf(
                Pair("positionMs", positionMs),
                // An unknown duration is reported as zero.
                Pair("durationMs", if (duration < 0L) 0L else duration),
            ),
        )
    }

    /**
     * Resolves the promise at once with the block's result when a controller is present. Otherwise
     * the call is queued, and a connection is started only if none is under way. Starting one
     * builds a session token for the playback service component and creates the controller on the
     * looper from Util.getCurrentOrMainLooper(). It then stores the future in controllerFuture and attaches a
     * ControllerReadyCallback to it.
     */
    fun runWhenConnected(promise: Promise, block: Function1<MediaController, Any?>) {
        val currentController = player
        if (currentController != null) {
            // The block runs synchronously on the caller's thread, and its return value, which may
            // be null, becomes the promise's result.
            promise.resolve(block(currentController))
            return
        }
        // Queued until the controller connects; only the first call starts the connection.
        pendingCalls.add(Pair(promise, block))
        // A call made while a connection is already under way only adds to pendingCalls and
        // returns.
        if (controllerFuture != null) {
            return
        }
        val androidContext: ReactApplicationContext? = appContext.hostingRuntimeContext.reactContext
        // Without a React context nothing is built and controllerFuture stays null, so the next
        // call tries the connection again from the start.
        if (androidContext == null) {
            return
        }
        val componentName = ComponentName(androidContext, SozvukPlaybackService::class.java)
        val sessionToken = SessionToken(androidContext, componentName)
        val connectionHints = Bundle.EMPTY
        val applicationLooper = Util.getCurrentOrMainLooper()
        val future = MediaControllerHolder(applicationLooper)
        // The bitmap loader is created only when the token's isLegacySession is true; otherwise null is
        // passed to the controller constructor.
        val bitmapLoader = if (sessionToken.impl.isLegacySession) {
            CacheBitmapLoader(DataSourceBitmapLoader(androidContext))
        } else {
            null
        }
        val controller = MediaController(
            androidContext,
            sessionToken,
            connectionHints,
            controllerListener,
            applicationLooper,
            future,
            bitmapLoader,
        )
        // This work is posted through a Handler on the same looper the controller was created
        // with.
        Util.postOrRun(Handler(applicationLooper)) { future.setController(controller) }
        // From this point on, later calls stop at the controllerFuture check and do not start
        // another connection.
        controllerFuture = future
        val readyCallback = ControllerReadyCallback(this, future)
        // On API level 28 and above, the ready callback is given the executor from mainExecutor. On older
        // levels it goes through a Handler on the context's main looper instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            future.addListener(readyCallback, androidContext.mainExecutor)
        } else {
            val mainHandler = Handler(androidContext.mainLooper)
            future.addListener(readyCallback, Executor { mainHandler.post(it) })
        }
    }

    /**
     * Sends nothing when no controller is connected. Otherwise it builds one onPlaybackState event
     * from the controller's current values. For repeatMode, repeatMode being 1 gives "one", 2 gives
     * "all", and 0 or any other value gives "off".
     */
    fun sendPlaybackState() {
        val controller = player ?: return
        sendEvent(
            "onPlaybackState",
            mapOf(
                Pair("isPlaying", controller.isPlaying),
                Pair("isBuffering", controller.playbackState == Player.STATE_BUFFERING),
                Pair("hasEnded", controller.playbackState == Player.STATE_ENDED),
                Pair("hasNext", controller.hasNextMediaItem()),
                Pair(
                    "repeatMode",
                    when (controller.repeatMode) {
                        Player.REPEAT_MODE_ONE -> "one"
                        Player.REPEAT_MODE_ALL -> "all"
                        else -> "off"
                    },
                ),
                Pair("isShuffled", controller.shuffleModeEnabled),
            ),
        )
    }

    /**
     * Builds the module description from the module name, the event names, each async function
     * with its argument types, and a MODULE_DESTROY listener. Trace.beginSection is paired with Trace.endSection in the
     * finally block, so endSection still runs if any step throws.
     */
    override fun definition(): ModuleDefinitionData {
        Trace.beginSection("[ExpoModulesCore] " + (PlayerModule::class.java.toString() + ".ModuleDefinition"))
        try {
            val builder = ModuleDefinitionBuilder(this)
            builder.Name("SozvukPlayer")
            // These are the four events this module may emit. sendPosition and sendPlaybackState
            // emit two of them, onPosition and onPlaybackState.
            builder.Events("onPlaybackState", "onTrackChange", "onPosition", "onError")

            // Argument types come from the shared cache when present, otherwise they are built here.
            val converters = builder.converters
            val queueItemsType = AnyTypeCache.typesMap[Pair(List::class, false)]
                ?: AnyType(
                    runCatching {
                        TypeDescriptor(
                            toRawTypeDescriptor(
                                PTypeDescriptor.parameterized(
                                    List::class.java,
                                    false,
                                    listOf(PTypeDescriptor.concrete(QueueItemRecord::class.java, false, null)),
                                ),
                            ),
                            { typeOf<List<QueueItemRecord>>() },
                        )
                    }.getOrNull() ?: toTypeDescriptor(typeOf<List<QueueItemRecord>>()),
                    converters,
                )
            // This Int descriptor, like the Long and Boolean ones after it, is looked up under a
            // key whose false flag marks it as non-null.
            val intArgType = AnyTypeCache.typesMap[Pair(Int::class, false)]
                ?: AnyType(
                    runCatching { TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.INT), { typeOf<Int>() }) }.getOrNull()
                        ?: toTypeDescriptor(typeOf<Int>()),
                    converters,
                )
            val longArgType = AnyTypeCache.typesMap[Pair(Long::class, false)]
                ?: AnyType(
                    runCatching { TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.LONG), { typeOf<Long>() }) }.getOrNull()
                        ?: toTypeDescriptor(typeOf<Long>()),
                    converters,
                )
            val booleanArgType = AnyTypeCache.typesMap[Pair(Boolean::class, false)]
                ?: AnyType(
                    runCatching { TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.BOOLEAN), { typeOf<Boolean>() }) }.getOrNull()
                        ?: toTypeDescriptor(typeOf<Boolean>()),
                    converters,
                )
            // The true flag in the key selects the nullable variant, so this String? entry is kept
            // apart from the non-null String looked up later for setRepeatMode.
            val nullableStringType = AnyTypeCache.typesMap[Pair(String::class, true)]
                ?: AnyType(
                    runCatching { TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.NULLABLE_STRING), { typeOf<String?>() }) }.getOrNull()
                        ?: toTypeDescriptor(typeOf<String?>()),
                    converters,
                )
            // The array order is the positional order of setQueue's five arguments: the item list,
            // then Int, Long, Boolean and the nullable String.
            val setQueueFunction: AsyncFunctionComponent = AsyncFunctionWithPromiseComponent(
                "setQueue",
                arrayOf(queueItemsType, intArgType, longArgType, booleanArgType, nullableStringType),
                PromiseFunctionBody(this, 9),
                0,
            )
            // Each function is put into the builder's map under its JavaScript name and then has
            // runOnQueue(Queues.MAIN) called on it. Every registration below repeats this same pair of steps.
            builder.asyncFunctions.put("setQueue", setQueueFunction)
            setQueueFunction.runOnQueue(Queues.MAIN)

            // The Unit return type is compared with each of these classes to pick a TypedAsyncFunctionComponent variant.
            // Unit matches none of them, so each such chain ends in its AsyncFunctionWithPromiseComponent branch.
            val unitClass: Class<*> = Unit::class.java
            val intClass: Class<*> = Int::class.java
            val booleanClass: Class<*> = Boolean::class.java
            val floatClass: Class<*> = Float::class.java
            val doubleClass: Class<*> = Double::class.java
            val stringClass: Class<*> = String::class.java

            // A single Promise parameter gets the promise-based component; otherwise the return type picks one.
            val playFunction: AsyncFunctionComponent
            if (Promise::class.java == Promise::class.java) {
                playFunction = AsyncFunctionWithPromiseComponent("play", arrayOf<AnyType>(), PromiseFunctionBody(this, 3), 0)
            } else {
                val playConverters = builder.converters
                val playPromiseType = AnyTypeCache.typesMap[Pair(Promise::class, false)]
                    ?: AnyType(
                        runCatching {
                            TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.concrete(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: toTypeDescriptor(typeOf<Promise>()),
                        playConverters,
                    )
                val playArgs = arrayOf(playPromiseType)
                val playBody = ArgumentFunctionBody(this, 3)
                playFunction = if (unitClass == intClass) {
                    TypedAsyncFunctionComponent("play", playArgs, playBody, 3)
                } else if (unitClass == booleanClass) {
                    TypedAsyncFunctionComponent("play", playArgs, playBody, 0)
                } else if (unitClass == doubleClass) {
                    TypedAsyncFunctionComponent("play", playArgs, playBody, 1)
                } else if (unitClass == floatClass) {
                    TypedAsyncFunctionComponent("play", playArgs, playBody, 2)
                } else if (unitClass == stringClass) {
                    TypedAsyncFunctionComponent("play", playArgs, playBody, 4)
                } else {
                    AsyncFunctionWithPromiseComponent("play", playArgs, playBody, 1)
                }
            }
            builder.asyncFunctions.put("play", playFunction)
            playFunction.runOnQueue(Queues.MAIN)

            val pauseFunction: AsyncFunctionComponent
            if (Promise::class.java == Promise::class.java) {
                pauseFunction = AsyncFunctionWithPromiseComponent("pause", arrayOf<AnyType>(), PromiseFunctionBody(this, 4), 0)
            } else {
                val pauseConverters = builder.converters
                val pausePromiseType = AnyTypeCache.typesMap[Pair(Promise::class, false)]
                    ?: AnyType(
                        runCatching {
                            TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.concrete(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: toTypeDescriptor(typeOf<Promise>()),
                        pauseConverters,
                    )
                val pauseArgs = arrayOf(pausePromiseType)
                val pauseBody = ArgumentFunctionBody(this, 4)
                pauseFunction = if (unitClass == intClass) {
                    TypedAsyncFunctionComponent("pause", pauseArgs, pauseBody, 3)
                } else if (unitClass == booleanClass) {
                    TypedAsyncFunctionComponent("pause", pauseArgs, pauseBody, 0)
                } else if (unitClass == doubleClass) {
                    TypedAsyncFunctionComponent("pause", pauseArgs, pauseBody, 1)
                } else if (unitClass == floatClass) {
                    TypedAsyncFunctionComponent("pause", pauseArgs, pauseBody, 2)
                } else if (unitClass == stringClass) {
                    TypedAsyncFunctionComponent("pause", pauseArgs, pauseBody, 4)
                } else {
                    AsyncFunctionWithPromiseComponent("pause", pauseArgs, pauseBody, 1)
                }
            }
            builder.asyncFunctions.put("pause", pauseFunction)
            pauseFunction.runOnQueue(Queues.MAIN)

            // seekTo takes a single Long, resolved the same way as setQueue's Long argument but
            // with this registration's own converters.
            val seekToConverters = builder.converters
            val seekToPositionType = AnyTypeCache.typesMap[Pair(Long::class, false)]
                ?: AnyType(
                    runCatching { TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.LONG), { typeOf<Long>() }) }.getOrNull()
                        ?: toTypeDescriptor(typeOf<Long>()),
                    seekToConverters,
                )
            val seekToFunction: AsyncFunctionComponent = AsyncFunctionWithPromiseComponent("seekTo", arrayOf(seekToPositionType), PromiseFunctionBody(this, 10), 0)
            builder.asyncFunctions.put("seekTo", seekToFunction)
            seekToFunction.runOnQueue(Queues.MAIN)

            val skipToNextFunction: AsyncFunctionComponent
            if (Promise::class.java == Promise::class.java) {
                skipToNextFunction = AsyncFunctionWithPromiseComponent("skipToNext", arrayOf<AnyType>(), PromiseFunctionBody(this, 5), 0)
            } else {
                val skipToNextConverters = builder.converters
                val skipToNextPromiseType = AnyTypeCache.typesMap[Pair(Promise::class, false)]
                    ?: AnyType(
                        runCatching {
                            TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.concrete(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: toTypeDescriptor(typeOf<Promise>()),
                        skipToNextConverters,
                    )
                val skipToNextArgs = arrayOf(skipToNextPromiseType)
                val skipToNextBody = ArgumentFunctionBody(this, 5)
                skipToNextFunction = if (unitClass == intClass) {
                    TypedAsyncFunctionComponent("skipToNext", skipToNextArgs, skipToNextBody, 3)
                } else if (unitClass == booleanClass) {
                    TypedAsyncFunctionComponent("skipToNext", skipToNextArgs, skipToNextBody, 0)
                } else if (unitClass == doubleClass) {
                    TypedAsyncFunctionComponent("skipToNext", skipToNextArgs, skipToNextBody, 1)
                } else if (unitClass == floatClass) {
                    TypedAsyncFunctionComponent("skipToNext", skipToNextArgs, skipToNextBody, 2)
                } else if (unitClass == stringClass) {
                    TypedAsyncFunctionComponent("skipToNext", skipToNextArgs, skipToNextBody, 4)
                } else {
                    AsyncFunctionWithPromiseComponent("skipToNext", skipToNextArgs, skipToNextBody, 1)
                }
            }
            builder.asyncFunctions.put("skipToNext", skipToNextFunction)
            skipToNextFunction.runOnQueue(Queues.MAIN)

            val skipToPreviousFunction: AsyncFunctionComponent
            if (Promise::class.java == Promise::class.java) {
                skipToPreviousFunction = AsyncFunctionWithPromiseComponent("skipToPrevious", arrayOf<AnyType>(), PromiseFunctionBody(this, 0), 0)
            } else {
                val skipToPreviousConverters = builder.converters
                val skipToPreviousPromiseType = AnyTypeCache.typesMap[Pair(Promise::class, false)]
                    ?: AnyType(
                        runCatching {
                            TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.concrete(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: toTypeDescriptor(typeOf<Promise>()),
                        skipToPreviousConverters,
                    )
                val skipToPreviousArgs = arrayOf(skipToPreviousPromiseType)
                val skipToPreviousBody = ArgumentFunctionBody(this, 0)
                skipToPreviousFunction = if (unitClass == intClass) {
                    TypedAsyncFunctionComponent("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 3)
                } else if (unitClass == booleanClass) {
                    TypedAsyncFunctionComponent("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 0)
                } else if (unitClass == doubleClass) {
                    TypedAsyncFunctionComponent("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 1)
                } else if (unitClass == floatClass) {
                    TypedAsyncFunctionComponent("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 2)
                } else if (unitClass == stringClass) {
                    TypedAsyncFunctionComponent("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 4)
                } else {
                    AsyncFunctionWithPromiseComponent("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 1)
                }
            }
            builder.asyncFunctions.put("skipToPrevious", skipToPreviousFunction)
            skipToPreviousFunction.runOnQueue(Queues.MAIN)

            // skipTo takes a single non-null Int.
            val skipToConverters = builder.converters
            val skipToIndexType = AnyTypeCache.typesMap[Pair(Int::class, false)]
                ?: AnyType(
                    runCatching { TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.INT), { typeOf<Int>() }) }.getOrNull()
                        ?: toTypeDescriptor(typeOf<Int>()),
                    skipToConverters,
                )
            val skipToFunction: AsyncFunctionComponent = AsyncFunctionWithPromiseComponent("skipTo", arrayOf(skipToIndexType), PromiseFunctionBody(this, 6), 0)
            builder.asyncFunctions.put("skipTo", skipToFunction)
            skipToFunction.runOnQueue(Queues.MAIN)

            val repeatModeConverters = builder.converters
            // setRepeatMode's argument is a non-null String, unlike the nullable String that
            // setQueue takes last.
            val repeatModeType = AnyTypeCache.typesMap[Pair(String::class, false)]
                ?: AnyType(
                    runCatching { TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.STRING), { typeOf<String>() }) }.getOrNull()
                        ?: toTypeDescriptor(typeOf<String>()),
                    repeatModeConverters,
                )
            val setRepeatModeFunction: AsyncFunctionComponent =
                AsyncFunctionWithPromiseComponent("setRepeatMode", arrayOf(repeatModeType), PromiseFunctionBody(this, 7), 0)
            builder.asyncFunctions.put("setRepeatMode", setRepeatModeFunction)
            setRepeatModeFunction.runOnQueue(Queues.MAIN)

            // setShuffleEnabled takes a single non-null Boolean.
            val shuffleConverters = builder.converters
            val shuffleEnabledType = AnyTypeCache.typesMap[Pair(Boolean::class, false)]
                ?: AnyType(
                    runCatching { TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.BOOLEAN), { typeOf<Boolean>() }) }.getOrNull()
                        ?: toTypeDescriptor(typeOf<Boolean>()),
                    shuffleConverters,
                )
            val setShuffleEnabledFunction: AsyncFunctionComponent =
                AsyncFunctionWithPromiseComponent("setShuffleEnabled", arrayOf(shuffleEnabledType), PromiseFunctionBody(this, 8), 0)
            builder.asyncFunctions.put("setShuffleEnabled", setShuffleEnabledFunction)
            setShuffleEnabledFunction.runOnQueue(Queues.MAIN)

            val stopFunction: AsyncFunctionComponent
            if (Promise::class.java == Promise::class.java) {
                stopFunction = AsyncFunctionWithPromiseComponent("stop", arrayOf<AnyType>(), PromiseFunctionBody(this, 1), 0)
            } else {
                val stopConverters = builder.converters
                val stopPromiseType = AnyTypeCache.typesMap[Pair(Promise::class, false)]
                    ?: AnyType(
                        runCatching {
                            TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.concrete(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: toTypeDescriptor(typeOf<Promise>()),
                        stopConverters,
                    )
                val stopArgs = arrayOf(stopPromiseType)
                val stopBody = ArgumentFunctionBody(this, 1)
                stopFunction = if (unitClass == intClass) {
                    TypedAsyncFunctionComponent("stop", stopArgs, stopBody, 3)
                } else if (unitClass == booleanClass) {
                    TypedAsyncFunctionComponent("stop", stopArgs, stopBody, 0)
                } else if (unitClass == doubleClass) {
                    TypedAsyncFunctionComponent("stop", stopArgs, stopBody, 1)
                } else if (unitClass == floatClass) {
                    TypedAsyncFunctionComponent("stop", stopArgs, stopBody, 2)
                } else if (unitClass == stringClass) {
                    TypedAsyncFunctionComponent("stop", stopArgs, stopBody, 4)
                } else {
                    AsyncFunctionWithPromiseComponent("stop", stopArgs, stopBody, 1)
                }
            }
            builder.asyncFunctions.put("stop", stopFunction)
            stopFunction.runOnQueue(Queues.MAIN)

            val getSnapshotFunction: AsyncFunctionComponent
            if (Promise::class.java == Promise::class.java) {
                getSnapshotFunction = AsyncFunctionWithPromiseComponent("getSnapshot", arrayOf<AnyType>(), PromiseFunctionBody(this, 2), 0)
            } else {
                val snapshotConverters = builder.converters
                val snapshotPromiseType = AnyTypeCache.typesMap[Pair(Promise::class, false)]
                    ?: AnyType(
                        runCatching {
                            TypeDescriptor(toRawTypeDescriptor(PTypeDescriptor.concrete(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: toTypeDescriptor(typeOf<Promise>()),
                        snapshotConverters,
                    )
                val snapshotArgs = arrayOf(snapshotPromiseType)
                val snapshotBody = ArgumentFunctionBody(this, 2)
                getSnapshotFunction = if (unitClass == intClass) {
                    TypedAsyncFunctionComponent("getSnapshot", snapshotArgs, snapshotBody, 3)
                } else if (unitClass == booleanClass) {
                    TypedAsyncFunctionComponent("getSnapshot", snapshotArgs, snapshotBody, 0)
                } else if (unitClass == doubleClass) {
                    TypedAsyncFunctionComponent("getSnapshot", snapshotArgs, snapshotBody, 1)
                } else if (unitClass == floatClass) {
                    TypedAsyncFunctionComponent("getSnapshot", snapshotArgs, snapshotBody, 2)
                } else if (unitClass == stringClass) {
                    TypedAsyncFunctionComponent("getSnapshot", snapshotArgs, snapshotBody, 4)
                } else {
                    AsyncFunctionWithPromiseComponent("getSnapshot", snapshotArgs, snapshotBody, 1)
                }
            }
            builder.asyncFunctions.put("getSnapshot", getSnapshotFunction)
            getSnapshotFunction.runOnQueue(Queues.MAIN)

            // The destroy handler is stored under MODULE_DESTROY in the builder's event listener
            // map, and builder.buildModule() then produces the finished definition.
            val destroyEvent = EventName.MODULE_DESTROY
            builder.eventListeners.put(destroyEvent, BasicEventListener(destroyEvent, ModuleDestroyHandler(this)))
            return builder.buildModule()
        } finally {
            Trace.endSection()
        }
    }
}
