// Stand-in for expo-modules-core's argument types: converters from JavaScript values to Kotlin types.
package expo.modules.kotlin.types

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.descriptors.PTypeDescriptor
import expo.modules.kotlin.types.descriptors.TypeDescriptor
import kotlin.reflect.KClass

/** Types built ahead of time, by class and nullability; empty here, so every type is built. */
object AnyTypeCache {
    val typesMap: Map<Pair<KClass<*>, Boolean>, AnyType> = emptyMap()
}

class AnyType(private val descriptor: TypeDescriptor, private val converters: TypeConverterProvider) {
    fun convert(value: Any?): Any? = converters.convert(value, descriptor.raw.descriptor)
}

/** Turns null, Boolean, Double, String, List and Map values into the described type. */
class TypeConverterProvider {
    fun convert(value: Any?, type: PTypeDescriptor): Any? {
        val target = type.type.kotlin.javaObjectType
        return when {
            value == null && type.nullable -> null
            value == null -> throw CodedException("ERR_NULL_ARGUMENT", "null given for non-null ${target.simpleName}", null)
            // In this stub only Int and Long targets are converted from other numbers, so a Float
            // argument fails with ERR_ARGUMENT_CAST; expo-modules-core converts JavaScript numbers
            // to Float as well.
            target == Int::class.javaObjectType && value is Number -> value.toInt()
            target == Long::class.javaObjectType && value is Number -> value.toLong()
            List::class.java.isAssignableFrom(target) && value is List<*> ->
                value.map { convert(it, type.parameters!![0]) }
            Record::class.java.isAssignableFrom(target) && value is Map<*, *> -> {
                val record = target.getDeclaredConstructor().newInstance()
                for (field in target.declaredFields) {
                    if (field.isAnnotationPresent(Field::class.java) && value.containsKey(field.name)) {
                        field.isAccessible = true
                        field.set(record, convert(value[field.name], PTypeDescriptor.concrete(field.type, false, null)))
                    }
                }
                record
            }
            target.isInstance(value) -> value
            else -> throw CodedException(
                "ERR_ARGUMENT_CAST",
                "${value.javaClass.simpleName} given for ${target.simpleName}",
                null,
            )
        }
    }
}
