// Stand-in for expo-modules-core's Module and its definition builder: what the host reads of a module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.BasicEventListener
import expo.modules.kotlin.events.EventName
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.types.TypeConverterProvider

abstract class Module {
    /** Set by the host before it reads definition(). */
    lateinit var appContext: AppContext

    /**
     * The event goes straight to AppContext.onEvent during the call; expo-modules-core sends it
     * through its JavaScript event emitter.
     */
    fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.onEvent(name, body)

    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
    val name: String,
    val eventNames: List<String>,
    val asyncFunctions: Map<String, AsyncFunctionComponent>,
    val eventListeners: Map<EventName, BasicEventListener>,
)

class ModuleDefinitionBuilder(module: Module) {
    private var name = module.javaClass.simpleName
    private val eventNames = mutableListOf<String>()
    val converters = TypeConverterProvider()
    val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
    val eventListeners = mutableMapOf<EventName, BasicEventListener>()

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        eventNames += names
    }

    fun buildModule() = ModuleDefinitionData(name, eventNames, asyncFunctions, eventListeners)
}
