package org.litote.jackson.data

/**
 * Marks a class that gets a generated Jackson serializer and deserializer at compile time.
 */
@Target(AnnotationTarget.CLASS)
annotation class JacksonData
