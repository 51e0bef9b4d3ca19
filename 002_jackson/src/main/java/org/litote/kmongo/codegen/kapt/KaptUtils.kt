/*
 * These helpers serve an annotation processor. They read annotation arguments from
 * javax.lang.model mirrors, decode a class's `kotlin.Metadata` annotation into a KmClass, convert
 * KmType values into KotlinPoet TypeNames, and write generated Kotlin files. The argument readers
 * build on each other: `argument` finds an explicitly set value, and the typed readers cast it.
 * `kmClass` uses the same readers to rebuild the Metadata from the annotation's fields.
 * `writeKotlin` requires the `kapt.kotlin.generated` processor option.
 */
package org.litote.kmongo.codegen.kapt

import java.io.File
import javax.annotation.processing.ProcessingEnvironment
import javax.lang.model.element.AnnotationMirror
import javax.lang.model.element.AnnotationValue
import javax.lang.model.element.Element
import javax.lang.model.element.TypeElement
import javax.lang.model.type.DeclaredType
import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmClass
import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmClassifier
import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmType
import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmVariance
import org.litote.kmongo.kapt.shaded.kotlin.metadata.isNullable
import org.litote.kmongo.kapt.shaded.kotlin.metadata.jvm.KotlinClassMetadata
import org.litote.kmongo.kapt.shaded.kotlin.metadata.jvm.Metadata
import org.litote.kmongo.kapt.shaded.kotlinpoet.ANY
import org.litote.kmongo.kapt.shaded.kotlinpoet.ClassName
import org.litote.kmongo.kapt.shaded.kotlinpoet.FileSpec
import org.litote.kmongo.kapt.shaded.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import org.litote.kmongo.kapt.shaded.kotlinpoet.STAR
import org.litote.kmongo.kapt.shaded.kotlinpoet.TypeName
import org.litote.kmongo.kapt.shaded.kotlinpoet.WildcardTypeName

/**
 * Annotations are matched on the fully qualified name of their type, and the first match wins; the
 * result is null when the element has none.
 */
internal fun findAnnotation(element: Element, qualifiedName: String): AnnotationMirror? =
    element.annotationMirrors.firstOrNull {
        (it.annotationType.asElement() as TypeElement).qualifiedName.contentEquals(qualifiedName)
    }

/** The value set explicitly for [name]; null when the annotation is missing or leaves the default. */
internal fun argument(annotation: AnnotationMirror?, name: String): AnnotationValue? =
    annotation?.elementValues?.entries?.firstOrNull { it.key.simpleName.contentEquals(name) }?.value

/**
 * The result is null when the argument is unset or its value is not a String.
 */
internal fun stringArgument(annotation: AnnotationMirror?, name: String): String? =
    argument(annotation, name)?.value as? String

/** The element values of an array argument; empty when it is not set. */
private fun listArgument(annotation: AnnotationMirror?, name: String): List<Any?> =
    (argument(annotation, name)?.value as? List<*>).orEmpty().map { (it as AnnotationValue).value }

/**
 * Each array element must be a class literal, because any other value makes the casts throw
 * ClassCastException.
 */
internal fun classesArgument(annotation: AnnotationMirror?, name: String): List<TypeElement> =
    listArgument(annotation, name).map { (it as DeclaredType).asElement() as TypeElement }

/** Subtype test on erased types; Kotlin collection names are taken as their Java types. */
internal fun ProcessingEnvironment.isSubtypeOf(className: String, superClassName: String): Boolean {
    // Types are erased so that generic parameters do not affect the subtype test; a name that
    // resolves to no element gives null.
    fun type(name: String) = elementUtils.getTypeElement(javaName(name))?.let { typeUtils.erasure(it.asType()) }
    // An unknown class or superclass makes the test return false instead of failing.
    val type = type(className) ?: return false
    val superType = type(superClassName) ?: return false
    return typeUtils.isSubtype(type, superType)
}

/**
 * Worked examples: `kotlin.collections.MutableList` becomes `List` and then `java.util.List`;
 * `kotlin.collections.Iterable` becomes `java.lang.Iterable`; `kotlin.String` is returned
 * unchanged because it lacks the prefix.
 */
private fun javaName(name: String): String {
    val simpleName = name.removePrefix("kotlin.collections.").removePrefix("Mutable")
    return when {
        !name.startsWith("kotlin.collections.") -> name
        simpleName == "Iterable" -> "java.lang.Iterable"
        else -> "java.util.$simpleName"
    }
}

/** The Kotlin metadata of this class, or null when it is not a Kotlin class. */
internal fun TypeElement.kmClass(): KmClass? {
    // A class without the `kotlin.Metadata` annotation is treated as not Kotlin.
    val annotation = findAnnotation(this, "kotlin.Metadata") ?: return null
    fun value(name: String) = argument(annotation, name)?.value
    fun strings(name: String) = listArgument(annotation, name).map { it as String }.toTypedArray()
    // The short keys are the parameter names of `kotlin.Metadata`. Unset keys become null, or
    // empty arrays for `mv`, `d1` and `d2`.
    val metadata = Metadata(
        kind = value("k") as Int?,
        metadataVersion = listArgument(annotation, "mv").map { it as Int }.toIntArray(),
        data1 = strings("d1"),
        data2 = strings("d2"),
        extraString = value("xs") as String?,
        packageName = value("pn") as String?,
        extraInt = value("xi") as Int?
    )
    // Metadata of any kind other than a class, such as a file facade or a synthetic class, yields
    // null.
    return (KotlinClassMetadata.readLenient(metadata) as? KotlinClassMetadata.Class)?.kmClass
}

/**
 * Slashes become dots, so `a/b/Outer.Inner` becomes `a.b.Outer.Inner`. A classifier that is not a
 * class, such as a type parameter or a type alias, falls back to `kotlin.Any`.
 */
internal fun KmType.qualifiedClassName(): String =
    (classifier as? KmClassifier.Class)?.name?.replace('/', '.') ?: "kotlin.Any"

internal fun KmType.toTypeName(): TypeName {
    // As in qualifiedClassName, a classifier that is not a class becomes ANY.
    val rawType = (classifier as? KmClassifier.Class)?.name?.toClassName() ?: ANY
    val typeArguments = arguments.map { projection ->
        val type = projection.type?.toTypeName() ?: return@map STAR
        // IN variance becomes `in T` and OUT becomes `out T`; invariant projections keep the plain
        // type.
        when (projection.variance) {
            KmVariance.IN -> WildcardTypeName.consumerOf(type)
            KmVariance.OUT -> WildcardTypeName.producerOf(type)
            else -> type
        }
    }
    // The type is parameterized only when it has arguments. The KmType's nullable flag is applied
    // to the whole resulting type.
    return (if (typeArguments.isEmpty()) rawType else rawType.parameterizedBy(typeArguments)).copy(nullable = isNullable)
}

/** Converts a metadata class name such as `a/b/Outer.Inner`. */
internal fun String.toClassName(): ClassName =
    ClassName(substringBeforeLast('/', "").replace('/', '.'), substringAfterLast('/').split('.'))

/** The superclass, or null when it is `java.lang.Object`. */
internal fun TypeElement.superclassElement(): TypeElement? =
    ((superclass as? DeclaredType)?.asElement() as? TypeElement)
        ?.takeUnless { it.qualifiedName.contentEquals("java.lang.Object") }

/** Writes a Kotlin file into the directory of the `kapt.kotlin.generated` option. */
internal fun ProcessingEnvironment.writeKotlin(file: FileSpec) {
    // getValue throws NoSuchElementException when the option is absent.
    file.writeTo(File(options.getValue("kapt.kotlin.generated")))
}
