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
import com.facebook.react.bridge.ReactApplicationContext
import java.util.Arrays
import java.util.concurrent.Executor
import kotlin.Pair
import kotlin.Unit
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
    var player: ha3? = null
    /**
     * Set only after a connection attempt has obtained a React context and built the controller.
     * Its non-null value is what keeps later runWhenConnected calls from building a second
     * controller.
     */
    var controllerFuture: oa3? = null
    /**
     * Each promise is kept with the block that will produce its result, in the order the calls
     * arrived while player was null.
     */
    val pendingCalls = mutableListOf<Pair<Promise, Function1<ha3, Any?>>>()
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
            val p = player
            if (p != null) {
                sendPosition(p)
            }
            mainHandler.postDelayed(this, 500)
        }
    }

    val playerListener = PlayerEventListener(this)

    /**
     * This is the listener handed to the controller that runWhenConnected builds.
     */
    val controllerListener = ControllerListener(0, this)

    /**
     * Reads position and duration fresh on each call and sends both in a single onPosition event.
     * For example, a duration of -1 is sent as durationMs 0, while a position of 1500 is passed
     * through unchanged.
     */
    fun sendPosition(controller: ha3) {
        val positionMs = controller.M0()
        val duration = controller.duration
        sendEvent(
            "onPosition",
            r63.J(
                arrayOf(
                    Pair("positionMs", positionMs),
                    // An unknown duration is reported as zero.
                    Pair("durationMs", if (duration < 0L) 0L else duration),
                ),
            ),
        )
    }

    /**
     * Resolves the promise at once with the block's result when a controller is present. Otherwise
     * the call is queued, and a connection is started only if none is under way. Starting one
     * builds a session token for the playback service component and creates the controller on the
     * looper from e56.x(). It then stores the future in controllerFuture and attaches a
     * ControllerReadyCallback to it.
     */
    fun runWhenConnected(promise: Promise, block: Function1<ha3, Any?>) {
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
        val moduleRegistry = appContext.b
        val androidContext: ReactApplicationContext? = moduleRegistry.f()
        // Without a React context nothing is built and controllerFuture stays null, so the next
        // call tries the connection again from the start.
        if (androidContext == null) {
            yx5.b()
            return
        }
        val componentName = ComponentName(androidContext, SozvukPlaybackService::class.java)
        val sessionToken = y85(androidContext, componentName)
        val connectionHints = Bundle.EMPTY
        val applicationLooper = e56.x()
        val listener = controllerListener
        val future = oa3(applicationLooper)
        val tokenImpl = sessionToken.a
        // The extra component is created only when the token's e() returns true; otherwise null is
        // passed to the controller constructor.
        val extraComponent = if (tokenImpl.e()) {
            ae3(25, gq0(lf5(androidContext)))
        } else {
            null
        }
        val controllerInternal = ha3(
            androidContext,
            sessionToken,
            connectionHints,
            listener,
            applicationLooper,
            future,
            extraComponent,
        )
        // This work is posted through a Handler on the same looper the controller was created
        // with.
        e56.U(Handler(applicationLooper), ea3(future, controllerInternal, 0))
        // From this point on, later calls stop at the controllerFuture check and do not start
        // another connection.
        controllerFuture = future
        val lambda = ControllerReadyCallback(this, 2, future)
        // On API level 28 and above, the ready callback is given the executor from hj0.d. On older
        // levels it goes through a Handler on the context's main looper instead.
        if (Build.VERSION.SDK_INT >= 28) {
            val directExecutor: Executor = hj0.d(androidContext)
            future.g(lambda, directExecutor)
        } else {
            val mainHandler = Handler(androidContext.mainLooper)
            future.g(lambda, au(mainHandler, 2))
        }
    }

    /**
     * Sends nothing when no controller is connected. Otherwise it builds one onPlaybackState event
     * from the controller's current values. For repeatMode, g() returning 1 gives "one", 2 gives
     * "all", and 0 or any other value gives "off".
     */
    fun sendPlaybackState() {
        val controller = player ?: return
        sendEvent(
            "onPlaybackState",
            r63.J(
                arrayOf(
                    Pair("isPlaying", controller.g0()),
                    // Playback state 2 is buffering, 4 is ended.
                    Pair("isBuffering", controller.f() == 2),
                    Pair("hasEnded", controller.f() == 4),
                    Pair("hasNext", controller.V0()),
                    Pair(
                        "repeatMode",
                        when (controller.g()) {
                            1 -> "one"
                            2 -> "all"
                            else -> "off"
                        },
                    ),
                    Pair("isShuffled", controller.C0()),
                ),
            ),
        )
    }

    /**
     * Builds the module description from the module name, the event names, each async function
     * with its argument types, and a MODULE_DESTROY listener. qv3.i is paired with qv3.v in the
     * finally block, so v still runs if any step throws.
     */
    override fun definition(): vk3 {
        qv3.i("[ExpoModulesCore] " + (PlayerModule::class.java.toString() + ".ModuleDefinition"))
        try {
            val builder = uk3(this)
            builder.k("SozvukPlayer")
            // These are the four events this module may emit. sendPosition and sendPlaybackState
            // emit two of them, onPosition and onPlaybackState.
            builder.b("onPlaybackState", "onTrackChange", "onPosition", "onError")

            // Argument types come from the shared cache when present, otherwise they are built here.
            val converters = builder.h()
            val queueItemsType = ab.a()[Pair(List::class, false)] as wa?
                ?: wa(
                    runCatching {
                        vz5(
                            fq.f0(
                                ex3.b(
                                    List::class.java,
                                    false,
                                    Arrays.asList(ex3.a(QueueItemRecord::class.java, false, null)),
                                ),
                            ),
                            { typeOf<List<QueueItemRecord>>() },
                        )
                    }.getOrNull() ?: yj.E(typeOf<List<QueueItemRecord>>()),
                    converters,
                )
            // This Int descriptor, like the Long and Boolean ones after it, is looked up under a
            // key whose false flag marks it as non-null.
            val intArgType = ab.a()[Pair(Int::class, false)] as wa?
                ?: wa(
                    runCatching { vz5(fq.f0(ex3.a), { typeOf<Int>() }) }.getOrNull()
                        ?: yj.E(typeOf<Int>()),
                    converters,
                )
            val longArgType = ab.a()[Pair(Long::class, false)] as wa?
                ?: wa(
                    runCatching { vz5(fq.f0(ex3.c), { typeOf<Long>() }) }.getOrNull()
                        ?: yj.E(typeOf<Long>()),
                    converters,
                )
            val booleanArgType = ab.a()[Pair(Boolean::class, false)] as wa?
                ?: wa(
                    runCatching { vz5(fq.f0(ex3.k), { typeOf<Boolean>() }) }.getOrNull()
                        ?: yj.E(typeOf<Boolean>()),
                    converters,
                )
            // The true flag in the key selects the nullable variant, so this String? entry is kept
            // apart from the non-null String looked up later for setRepeatMode.
            val nullableStringType = ab.a()[Pair(String::class, true)] as wa?
                ?: wa(
                    runCatching { vz5(fq.f0(ex3.j), { typeOf<String?>() }) }.getOrNull()
                        ?: yj.E(typeOf<String?>()),
                    converters,
                )
            // The array order is the positional order of setQueue's five arguments: the item list,
            // then Int, Long, Boolean and the nullable String.
            val setQueueFunction: br = uh(
                "setQueue",
                arrayOf(queueItemsType, intArgType, longArgType, booleanArgType, nullableStringType),
                PromiseFunctionBody(this, 9),
                0,
            )
            // Each function is put into the builder's map under its JavaScript name and then has
            // g() called on it. Every registration below repeats this same pair of steps.
            builder.f().put("setQueue", setQueueFunction)
            setQueueFunction.g()
            val promiseIsOnlyArgument = Promise::class.java == Promise::class.java

            // The Unit return type is compared with each of these classes to pick a pw variant.
            // Unit matches none of them, so each such chain ends in its uh branch.
            val unitClass: Class<*> = Unit::class.java
            val intClass: Class<*> = Int::class.java
            val booleanClass: Class<*> = Boolean::class.java
            val floatClass: Class<*> = Float::class.java
            val doubleClass: Class<*> = Double::class.java
            val stringClass: Class<*> = String::class.java

            // A single Promise parameter gets the promise-based component; otherwise the return type picks one.
            val playFunction: br
            if (promiseIsOnlyArgument) {
                playFunction = uh("play", arrayOf<wa>(), PromiseFunctionBody(this, 3), 0)
            } else {
                val playConverters = builder.h()
                val playPromiseType = ab.a()[Pair(Promise::class, false)] as wa?
                    ?: wa(
                        runCatching {
                            vz5(fq.f0(ex3.a(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: yj.E(typeOf<Promise>()),
                        playConverters,
                    )
                val playArgs = arrayOf(playPromiseType)
                val playBody = ArgumentFunctionBody(this, 3)
                playFunction = if (unitClass == intClass) {
                    pw("play", playArgs, playBody, 3)
                } else if (unitClass == booleanClass) {
                    pw("play", playArgs, playBody, 0)
                } else if (unitClass == doubleClass) {
                    pw("play", playArgs, playBody, 1)
                } else if (unitClass == floatClass) {
                    pw("play", playArgs, playBody, 2)
                } else if (unitClass == stringClass) {
                    pw("play", playArgs, playBody, 4)
                } else {
                    uh("play", playArgs, playBody, 1)
                }
            }
            builder.f().put("play", playFunction)
            playFunction.g()

            val pauseFunction: br
            if (Promise::class.java == Promise::class.java) {
                pauseFunction = uh("pause", arrayOf<wa>(), PromiseFunctionBody(this, 4), 0)
            } else {
                val pauseConverters = builder.h()
                val pausePromiseType = ab.a()[Pair(Promise::class, false)] as wa?
                    ?: wa(
                        runCatching {
                            vz5(fq.f0(ex3.a(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: yj.E(typeOf<Promise>()),
                        pauseConverters,
                    )
                val pauseArgs = arrayOf(pausePromiseType)
                val pauseBody = ArgumentFunctionBody(this, 4)
                pauseFunction = if (unitClass == intClass) {
                    pw("pause", pauseArgs, pauseBody, 3)
                } else if (unitClass == booleanClass) {
                    pw("pause", pauseArgs, pauseBody, 0)
                } else if (unitClass == doubleClass) {
                    pw("pause", pauseArgs, pauseBody, 1)
                } else if (unitClass == floatClass) {
                    pw("pause", pauseArgs, pauseBody, 2)
                } else if (unitClass == stringClass) {
                    pw("pause", pauseArgs, pauseBody, 4)
                } else {
                    uh("pause", pauseArgs, pauseBody, 1)
                }
            }
            builder.f().put("pause", pauseFunction)
            pauseFunction.g()

            // seekTo takes a single Long, resolved the same way as setQueue's Long argument but
            // with this registration's own converters.
            val seekToConverters = builder.h()
            val seekToPositionType = ab.a()[Pair(Long::class, false)] as wa?
                ?: wa(
                    runCatching { vz5(fq.f0(ex3.c), { typeOf<Long>() }) }.getOrNull()
                        ?: yj.E(typeOf<Long>()),
                    seekToConverters,
                )
            val seekToFunction: br = uh("seekTo", arrayOf(seekToPositionType), PromiseFunctionBody(this, 10), 0)
            builder.f().put("seekTo", seekToFunction)
            seekToFunction.g()

            val skipToNextFunction: br
            if (Promise::class.java == Promise::class.java) {
                skipToNextFunction = uh("skipToNext", arrayOf<wa>(), PromiseFunctionBody(this, 5), 0)
            } else {
                val skipToNextConverters = builder.h()
                val skipToNextPromiseType = ab.a()[Pair(Promise::class, false)] as wa?
                    ?: wa(
                        runCatching {
                            vz5(fq.f0(ex3.a(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: yj.E(typeOf<Promise>()),
                        skipToNextConverters,
                    )
                val skipToNextArgs = arrayOf(skipToNextPromiseType)
                val skipToNextBody = ArgumentFunctionBody(this, 5)
                skipToNextFunction = if (unitClass == intClass) {
                    pw("skipToNext", skipToNextArgs, skipToNextBody, 3)
                } else if (unitClass == booleanClass) {
                    pw("skipToNext", skipToNextArgs, skipToNextBody, 0)
                } else if (unitClass == doubleClass) {
                    pw("skipToNext", skipToNextArgs, skipToNextBody, 1)
                } else if (unitClass == floatClass) {
                    pw("skipToNext", skipToNextArgs, skipToNextBody, 2)
                } else if (unitClass == stringClass) {
                    pw("skipToNext", skipToNextArgs, skipToNextBody, 4)
                } else {
                    uh("skipToNext", skipToNextArgs, skipToNextBody, 1)
                }
            }
            builder.f().put("skipToNext", skipToNextFunction)
            skipToNextFunction.g()

            val skipToPreviousFunction: br
            if (Promise::class.java == Promise::class.java) {
                skipToPreviousFunction = uh("skipToPrevious", arrayOf<wa>(), PromiseFunctionBody(this, 0), 0)
            } else {
                val skipToPreviousConverters = builder.h()
                val skipToPreviousPromiseType = ab.a()[Pair(Promise::class, false)] as wa?
                    ?: wa(
                        runCatching {
                            vz5(fq.f0(ex3.a(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: yj.E(typeOf<Promise>()),
                        skipToPreviousConverters,
                    )
                val skipToPreviousArgs = arrayOf(skipToPreviousPromiseType)
                val skipToPreviousBody = ArgumentFunctionBody(this, 0)
                skipToPreviousFunction = if (unitClass == intClass) {
                    pw("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 3)
                } else if (unitClass == booleanClass) {
                    pw("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 0)
                } else if (unitClass == doubleClass) {
                    pw("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 1)
                } else if (unitClass == floatClass) {
                    pw("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 2)
                } else if (unitClass == stringClass) {
                    pw("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 4)
                } else {
                    uh("skipToPrevious", skipToPreviousArgs, skipToPreviousBody, 1)
                }
            }
            builder.f().put("skipToPrevious", skipToPreviousFunction)
            skipToPreviousFunction.g()

            // skipTo takes a single non-null Int.
            val skipToConverters = builder.h()
            val skipToIndexType = ab.a()[Pair(Int::class, false)] as wa?
                ?: wa(
                    runCatching { vz5(fq.f0(ex3.a), { typeOf<Int>() }) }.getOrNull()
                        ?: yj.E(typeOf<Int>()),
                    skipToConverters,
                )
            val skipToFunction: br = uh("skipTo", arrayOf(skipToIndexType), PromiseFunctionBody(this, 6), 0)
            builder.f().put("skipTo", skipToFunction)
            skipToFunction.g()

            val repeatModeConverters = builder.h()
            // setRepeatMode's argument is a non-null String, unlike the nullable String that
            // setQueue takes last.
            val repeatModeType = ab.a()[Pair(String::class, false)] as wa?
                ?: wa(
                    runCatching { vz5(fq.f0(ex3.i), { typeOf<String>() }) }.getOrNull()
                        ?: yj.E(typeOf<String>()),
                    repeatModeConverters,
                )
            val setRepeatModeFunction: br =
                uh("setRepeatMode", arrayOf(repeatModeType), PromiseFunctionBody(this, 7), 0)
            builder.f().put("setRepeatMode", setRepeatModeFunction)
            setRepeatModeFunction.g()

            // setShuffleEnabled takes a single non-null Boolean.
            val shuffleConverters = builder.h()
            val shuffleEnabledType = ab.a()[Pair(Boolean::class, false)] as wa?
                ?: wa(
                    runCatching { vz5(fq.f0(ex3.k), { typeOf<Boolean>() }) }.getOrNull()
                        ?: yj.E(typeOf<Boolean>()),
                    shuffleConverters,
                )
            val setShuffleEnabledFunction: br =
                uh("setShuffleEnabled", arrayOf(shuffleEnabledType), PromiseFunctionBody(this, 8), 0)
            builder.f().put("setShuffleEnabled", setShuffleEnabledFunction)
            setShuffleEnabledFunction.g()

            val stopFunction: br
            if (Promise::class.java == Promise::class.java) {
                stopFunction = uh("stop", arrayOf<wa>(), PromiseFunctionBody(this, 1), 0)
            } else {
                val stopConverters = builder.h()
                val stopPromiseType = ab.a()[Pair(Promise::class, false)] as wa?
                    ?: wa(
                        runCatching {
                            vz5(fq.f0(ex3.a(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: yj.E(typeOf<Promise>()),
                        stopConverters,
                    )
                val stopArgs = arrayOf(stopPromiseType)
                val stopBody = ArgumentFunctionBody(this, 1)
                stopFunction = if (unitClass == intClass) {
                    pw("stop", stopArgs, stopBody, 3)
                } else if (unitClass == booleanClass) {
                    pw("stop", stopArgs, stopBody, 0)
                } else if (unitClass == doubleClass) {
                    pw("stop", stopArgs, stopBody, 1)
                } else if (unitClass == floatClass) {
                    pw("stop", stopArgs, stopBody, 2)
                } else if (unitClass == stringClass) {
                    pw("stop", stopArgs, stopBody, 4)
                } else {
                    uh("stop", stopArgs, stopBody, 1)
                }
            }
            builder.f().put("stop", stopFunction)
            stopFunction.g()

            val getSnapshotFunction: br
            if (Promise::class.java == Promise::class.java) {
                getSnapshotFunction = uh("getSnapshot", arrayOf<wa>(), PromiseFunctionBody(this, 2), 0)
            } else {
                val snapshotConverters = builder.h()
                val snapshotPromiseType = ab.a()[Pair(Promise::class, false)] as wa?
                    ?: wa(
                        runCatching {
                            vz5(fq.f0(ex3.a(Promise::class.java, false, null)), { typeOf<Promise>() })
                        }.getOrNull() ?: yj.E(typeOf<Promise>()),
                        snapshotConverters,
                    )
                val snapshotArgs = arrayOf(snapshotPromiseType)
                val snapshotBody = ArgumentFunctionBody(this, 2)
                getSnapshotFunction = if (unitClass == intClass) {
                    pw("getSnapshot", snapshotArgs, snapshotBody, 3)
                } else if (unitClass == booleanClass) {
                    pw("getSnapshot", snapshotArgs, snapshotBody, 0)
                } else if (unitClass == doubleClass) {
                    pw("getSnapshot", snapshotArgs, snapshotBody, 1)
                } else if (unitClass == floatClass) {
                    pw("getSnapshot", snapshotArgs, snapshotBody, 2)
                } else if (unitClass == stringClass) {
                    pw("getSnapshot", snapshotArgs, snapshotBody, 4)
                } else {
                    uh("getSnapshot", snapshotArgs, snapshotBody, 1)
                }
            }
            builder.f().put("getSnapshot", getSnapshotFunction)
            getSnapshotFunction.g()

            // The destroy handler is stored under MODULE_DESTROY in the builder's event listener
            // map, and builder.m() then produces the finished definition.
            val eventListeners = builder.o()
            val destroyEvent = ue1.MODULE_DESTROY
            eventListeners.put(destroyEvent, ts(destroyEvent, ModuleDestroyHandler(29, this)))
            return builder.m()
        } finally {
            qv3.v()
        }
    }
}
