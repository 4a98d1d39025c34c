// Stand-in for expo-modules-core's records: a JavaScript object read into a class by its @Field names.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
annotation class Field
