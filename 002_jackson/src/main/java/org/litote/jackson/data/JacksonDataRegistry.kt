package org.litote.jackson.data

import kotlin.reflect.KClass

/**
 * Lists classes, possibly already compiled, that get a generated Jackson serializer and deserializer.
 */
annotation class JacksonDataRegistry(val value: Array<KClass<*>>)
