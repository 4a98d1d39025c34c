// Stand-in for expo-modules-core's type descriptors: a class, its nullability and its type arguments.
package expo.modules.kotlin.types.descriptors

import kotlin.reflect.KClass
import kotlin.reflect.KType

class PTypeDescriptor(val type: Class<*>, val nullable: Boolean, val parameters: List<PTypeDescriptor>?) {
    companion object {
        val INT = concrete(Int::class.javaObjectType, false, null)
        val LONG = concrete(Long::class.javaObjectType, false, null)
        val BOOLEAN = concrete(Boolean::class.javaObjectType, false, null)
        val STRING = concrete(String::class.java, false, null)
        val NULLABLE_STRING = concrete(String::class.java, true, null)

        fun concrete(type: Class<*>, nullable: Boolean, parameters: List<PTypeDescriptor>?) =
            PTypeDescriptor(type, nullable, parameters)

        fun parameterized(type: Class<*>, nullable: Boolean, parameters: List<PTypeDescriptor>) =
            PTypeDescriptor(type, nullable, parameters)
    }
}

class RawTypeDescriptor(val descriptor: PTypeDescriptor)

class TypeDescriptor(val raw: RawTypeDescriptor, kTypeProvider: () -> KType)

fun toRawTypeDescriptor(descriptor: PTypeDescriptor) = RawTypeDescriptor(descriptor)

fun toTypeDescriptor(type: KType): TypeDescriptor = TypeDescriptor(RawTypeDescriptor(describe(type))) { type }

private fun describe(type: KType): PTypeDescriptor = PTypeDescriptor(
    (type.classifier as KClass<*>).javaObjectType,
    type.isMarkedNullable,
    type.arguments.mapNotNull { argument -> argument.type?.let(::describe) },
)
