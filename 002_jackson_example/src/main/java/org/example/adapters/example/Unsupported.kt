/*
 * The test expects none of these annotated declarations to get generated adapters.
 */
package org.example.adapters.example

import org.litote.jackson.data.JacksonData

@JacksonData
interface Shape

@JacksonData
object Single

@JacksonData
class Box<T>(val content: T)

open class Base

@JacksonData
class Derived(val a: Int) : Base()

@JacksonData
private class Hidden(val a: Int)

@JacksonData
class Partial(val a: Int, b: String)
