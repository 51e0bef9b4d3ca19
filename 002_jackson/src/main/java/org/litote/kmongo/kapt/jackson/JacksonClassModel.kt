/*
 * Pairs a class name with the property models describing its members.
 */
package org.litote.kmongo.kapt.jackson

import org.litote.kmongo.kapt.shaded.kotlinpoet.ClassName

internal class JacksonClassModel(
    val className: ClassName,
    val properties: List<JacksonPropertyModel>
)
