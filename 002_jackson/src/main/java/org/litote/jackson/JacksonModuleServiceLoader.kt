package org.litote.jackson

import tools.jackson.databind.JacksonModule

/**
 * A generated serializer or deserializer, listed in `META-INF/services/org.litote.jackson.JacksonModuleServiceLoader`.
 */
interface JacksonModuleServiceLoader {

    /** The Jackson module that registers this serializer or deserializer. */
    fun module(): JacksonModule
}
