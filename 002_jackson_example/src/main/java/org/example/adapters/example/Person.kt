/*
 * This example class exercises the generated adapters with a renamed property, a nullable value,
 * nested generic collections, an ignored property and a body property.
 */
package org.example.adapters.example

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import org.litote.jackson.data.JacksonData

@JacksonData
data class Person(
    val name: String,
    @JsonProperty("years") val age: Int?,
    val tags: List<Long>,
    val scores: Map<String, List<Long>>,
    @JsonIgnore val password: String = "none"
) {
    /**
     * This property is not a constructor parameter, so it is written and then set after
     * construction.
     */
    var nickname: String? = null
}
