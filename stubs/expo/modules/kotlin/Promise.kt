// Stand-in for expo-modules-core's Promise: how an async function answers JavaScript.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}
