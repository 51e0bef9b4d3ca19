/*
 * The test loads every generated JacksonModuleServiceLoader with ServiceLoader and registers their
 * modules on one JsonMapper. It then checks round trips and exactly which classes got adapters.
 */
package org.example.adapters.example

import java.util.ServiceLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.litote.jackson.JacksonModuleServiceLoader
import org.litote.jackson.data.JacksonDataRegistry
import tools.jackson.databind.json.JsonMapper

/**
 * The registry adds Registered, which is compiled without the JacksonData annotation.
 */
@JacksonDataRegistry([Registered::class])
class JacksonDataTest {

    private val loaders = ServiceLoader.load(JacksonModuleServiceLoader::class.java).toList()
    private val mapper = JsonMapper.builder().addModules(loaders.map { it.module() }).build()

    @Test
    fun annotatedClassRoundTrip() {
        val person = Person("Ann", null, listOf(1, 2), mapOf("a" to listOf(3))).apply { nickname = "Annie" }
        val json = mapper.writeValueAsString(person)
        // `age` appears under "years", `password` is left out, and `nickname` follows the
        // constructor properties.
        assertEquals("""{"name":"Ann","years":null,"tags":[1,2],"scores":{"a":[3]},"nickname":"Annie"}""", json)
        val read = mapper.readValue(json, Person::class.java)
        assertEquals(person, read)
        assertEquals("Annie", read.nickname)
    }

    @Test
    fun compiledRegistryEntryLeavesInternalMembersOut() {
        val json = mapper.writeValueAsString(Registered("Bob"))
        // The internal `secret` property is absent from the output.
        assertEquals("""{"name":"Bob"}""", json)
        assertEquals("Bob", mapper.readValue(json, Registered::class.java).name)
    }

    @Test
    fun unsupportedClassesGetNothing() {
        // Sorting removes any dependence on ServiceLoader order.
        val generated = loaders.map { it.javaClass.simpleName }.sorted()
        assertEquals(
            listOf("Person_Deserializer", "Person_Serializer", "Registered_Deserializer", "Registered_Serializer"),
            generated
        )
    }
}
