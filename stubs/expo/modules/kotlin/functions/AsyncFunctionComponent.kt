// Stand-in for expo-modules-core's async functions: argument conversion, the body's queue and the promise.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.AnyType

enum class Queues { MAIN, DEFAULT }

abstract class AsyncFunctionComponent(val name: String, private val argumentTypes: Array<AnyType>) {
    private var queue = Queues.DEFAULT

    fun runOnQueue(queue: Queues) {
        this.queue = queue
    }

    /** Called by the host with the JavaScript arguments. */
    fun call(args: List<Any?>, promise: Promise) {
        val task = Runnable {
            try {
                if (args.size != argumentTypes.size) {
                    throw CodedException("ERR_ARGUMENTS_COUNT", "$name takes ${argumentTypes.size} arguments, got ${args.size}", null)
                }
                callBody(Array(args.size) { argumentTypes[it].convert(args[it]) }, promise)
            } catch (e: CodedException) {
                promise.reject(e.code, e.message, e)
            }
        }
        if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(task) else task.run()
    }

    protected abstract fun callBody(args: Array<Any?>, promise: Promise)
}

/** Kind 0: the body takes the promise; kind 1: the body's result resolves it. */
open class AsyncFunctionWithPromiseComponent(
    name: String,
    argumentTypes: Array<AnyType>,
    private val body: Function<Any?>,
    private val kind: Int,
) : AsyncFunctionComponent(name, argumentTypes) {
    @Suppress("UNCHECKED_CAST")
    override fun callBody(args: Array<Any?>, promise: Promise) {
        if (kind == 0) {
            (body as (Array<Any?>, Promise) -> Unit)(args, promise)
        } else {
            promise.resolve((body as (Array<Any?>) -> Any?)(args))
        }
    }
}

/** resultType names the body's result: 0 Boolean, 1 Double, 2 Float, 3 Int, 4 String. */
class TypedAsyncFunctionComponent(
    name: String,
    argumentTypes: Array<AnyType>,
    body: (Array<Any?>) -> Any?,
    resultType: Int,
) : AsyncFunctionWithPromiseComponent(name, argumentTypes, body, 1)
