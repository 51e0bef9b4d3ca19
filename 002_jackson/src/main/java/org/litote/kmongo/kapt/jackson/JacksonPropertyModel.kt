/*
 * Immutable per-property record of Kotlin and JSON names, type, value kind, optional Java type,
 * and three independent access flags.
 */
package org.litote.kmongo.kapt.jackson

import org.litote.kmongo.kapt.shaded.kotlinpoet.TypeName

internal data class JacksonPropertyModel(
    val name: String,
    val jsonName: String,
    val type: TypeName,
    val kind: ValueKind,
    val javaType: JavaTypeModel?,
    val readable: Boolean,
    val constructorParameter: Boolean,
    val writable: Boolean
)
