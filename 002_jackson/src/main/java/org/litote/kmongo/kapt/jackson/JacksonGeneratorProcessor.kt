/*
 * Runs as an annotation processor that turns Kotlin classes into Jackson serializer and
 * deserializer sources. In each round it gathers the classes annotated directly and the classes
 * named by registry annotations. For each one, Context checks the class and builds a model from
 * its Kotlin metadata, and JacksonCodeGenerator writes the two sources from that model. The
 * generated and moduleLoaders fields keep their contents across rounds, so name clashes are found
 * across the whole compilation. The service file listing every generated class is written once, in
 * the final round.
 */
package org.litote.kmongo.kapt.jackson

import javax.annotation.processing.AbstractProcessor
import javax.annotation.processing.RoundEnvironment
import javax.annotation.processing.SupportedOptions
import javax.lang.model.SourceVersion
import javax.lang.model.element.Element
import javax.lang.model.element.ElementKind
import javax.lang.model.element.ExecutableElement
import javax.lang.model.element.Modifier
import javax.lang.model.element.TypeElement
import javax.lang.model.element.VariableElement
import javax.tools.Diagnostic
import javax.tools.StandardLocation
import org.litote.kmongo.codegen.kapt.argument
import org.litote.kmongo.codegen.kapt.classesArgument
import org.litote.kmongo.codegen.kapt.findAnnotation
import org.litote.kmongo.codegen.kapt.isSubtypeOf
import org.litote.kmongo.codegen.kapt.kmClass
import org.litote.kmongo.codegen.kapt.qualifiedClassName
import org.litote.kmongo.codegen.kapt.stringArgument
import org.litote.kmongo.codegen.kapt.superclassElement
import org.litote.kmongo.codegen.kapt.toClassName
import org.litote.kmongo.codegen.kapt.toTypeName
import org.litote.kmongo.codegen.kapt.writeKotlin
import org.litote.kmongo.kapt.shaded.kotlin.metadata.ClassKind
import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmClassifier
import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmProperty
import org.litote.kmongo.kapt.shaded.kotlin.metadata.KmType
import org.litote.kmongo.kapt.shaded.kotlin.metadata.Modality
import org.litote.kmongo.kapt.shaded.kotlin.metadata.Visibility
import org.litote.kmongo.kapt.shaded.kotlin.metadata.declaresDefaultValue
import org.litote.kmongo.kapt.shaded.kotlin.metadata.isSecondary
import org.litote.kmongo.kapt.shaded.kotlin.metadata.isVar
import org.litote.kmongo.kapt.shaded.kotlin.metadata.jvm.fieldSignature
import org.litote.kmongo.kapt.shaded.kotlin.metadata.jvm.getterSignature
import org.litote.kmongo.kapt.shaded.kotlin.metadata.kind
import org.litote.kmongo.kapt.shaded.kotlin.metadata.modality
import org.litote.kmongo.kapt.shaded.kotlin.metadata.visibility
import org.litote.kmongo.kapt.shaded.kotlinpoet.ANY
import org.litote.kmongo.kapt.shaded.kotlinpoet.ClassName

/**
 * Generates Jackson serializers and deserializers for classes annotated with
 * [org.litote.jackson.data.JacksonData] (and for the classes listed in
 * [org.litote.jackson.data.JacksonDataRegistry] annotations), then registers
 * the generated Jackson modules through a service loader file.
 */
@SupportedOptions("kapt.kotlin.generated")
class JacksonGeneratorProcessor : AbstractProcessor() {

    /**
     * Qualified names are kept as strings and resolved through elementUtils, so the processor does
     * not need the annotation classes on its own classpath.
     */
    private companion object {
        const val DATA_ANNOTATION = "org.litote.jackson.data.JacksonData"
        const val REGISTRY_ANNOTATION = "org.litote.jackson.data.JacksonDataRegistry"
        const val JSON_PROPERTY = "com.fasterxml.jackson.annotation.JsonProperty"
        const val JSON_IGNORE = "com.fasterxml.jackson.annotation.JsonIgnore"
        const val SERVICE_FILE = "META-INF/services/org.litote.jackson.JacksonModuleServiceLoader"

        /**
         * Exact qualified type names that get a dedicated ValueKind. A type missing from this map
         * is classed in property() as COLLECTION, MAP or OTHER by subtype checks.
         */
        val VALUE_KINDS = mapOf(
            "kotlin.String" to ValueKind.STRING,
            "kotlin.Boolean" to ValueKind.BOOLEAN,
            "kotlin.Int" to ValueKind.INT,
            "kotlin.Long" to ValueKind.LONG,
            "kotlin.Short" to ValueKind.SHORT,
            "kotlin.Float" to ValueKind.FLOAT,
            "kotlin.Double" to ValueKind.DOUBLE,
            "java.math.BigInteger" to ValueKind.BIG_INTEGER,
            "java.math.BigDecimal" to ValueKind.BIG_DECIMAL
        )
    }

    /** Generated serializer class name -> qualified name of the class it was generated for. */
    private val generated = mutableMapOf<String, String>()

    /** Generated serializer and deserializer class names, written sorted to the service file. */
    private val moduleLoaders = sortedSetOf<String>()

    override fun getSupportedAnnotationTypes(): Set<String> = setOf(DATA_ANNOTATION, REGISTRY_ANNOTATION)

    override fun getSupportedSourceVersion(): SourceVersion = SourceVersion.latestSupported()

    /**
     * Returns false in every round, so the annotations stay unclaimed and other processors can
     * still see them.
     */
    override fun process(annotations: Set<TypeElement>, roundEnv: RoundEnvironment): Boolean {
        // moduleLoaders gathers names over all rounds, so the service file can only be complete
        // once processing is over. A Filer also refuses to create the same resource twice, so it
        // must be written just once.
        if (roundEnv.processingOver()) {
            writeServiceFile()
            return false
        }

        // Keyed by qualified name with putIfAbsent, so a class that is both annotated and listed
        // in a registry is generated once. The first entry found wins, and the map keeps the order
        // of discovery.
        val classes = linkedMapOf<String, TypeElement>()

        // getTypeElement yields null when the annotation type cannot be resolved, and that source
        // of classes is then skipped.
        processingEnv.elementUtils.getTypeElement(DATA_ANNOTATION)?.let { annotation ->
            roundEnv.getElementsAnnotatedWith(annotation).filterIsInstance<TypeElement>().forEach {
                classes.putIfAbsent(it.qualifiedName.toString(), it)
            }
        }

        // A registry annotation may sit on any element, and only the classes in its value array
        // are collected, not the annotated element itself.
        processingEnv.elementUtils.getTypeElement(REGISTRY_ANNOTATION)?.let { annotation ->
            roundEnv.getElementsAnnotatedWith(annotation).forEach { registry ->
                classesArgument(findAnnotation(registry, REGISTRY_ANNOTATION), "value").forEach {
                    classes.putIfAbsent(it.qualifiedName.toString(), it)
                }
            }
        }

        // A class counts as "from sources" when its outermost class is a root element of this
        // round. For example, Outer.Inner qualifies when Outer is compiled here, which lets
        // internal members count as accessible.
        val sourceClasses = roundEnv.rootElements.filterIsInstance<TypeElement>()
            .map { it.qualifiedName.toString() }.toSet()

        classes.values.forEach { generate(it, sourceClasses.contains(it.outermostClass().qualifiedName.toString())) }

        return false
    }

    /**
     * The model is built before anything is written, so an unsupported class produces no output
     * and is not added to the service file.
     */
    private fun generate(element: TypeElement, fromSources: Boolean) {
        try {
            val model = Context(element, fromSources).model()
            if (checkNameCollision(element, model.className)) {
                processingEnv.writeKotlin(JacksonCodeGenerator.serializer(model))
                processingEnv.writeKotlin(JacksonCodeGenerator.deserializer(model))
                moduleLoaders.add(JacksonCodeGenerator.serializerName(model.className).canonicalName)
                moduleLoaders.add(JacksonCodeGenerator.deserializerName(model.className).canonicalName)
            }
        } catch (e: UnsupportedClassException) {
            message(
                Diagnostic.Kind.NOTE,
                "KMongo: ${element.qualifiedName}: ${e.message} - Jackson serializers not generated",
                element
            )
        } catch (e: Exception) {
            message(
                Diagnostic.Kind.ERROR,
                "KMongo: unable to generate Jackson serializers for ${element.qualifiedName}: $e",
                element
            )
        }
    }

    private fun writeServiceFile() {
        // With nothing generated, no service file is created at all. Otherwise the sorted set
        // gives a stable line order.
        if (moduleLoaders.isEmpty()) {
            return
        }
        processingEnv.filer.createResource(StandardLocation.CLASS_OUTPUT, "", SERVICE_FILE)
            .openWriter().use { writer ->
                moduleLoaders.forEach { writer.write("$it\n") }
            }
    }

    /**
     * putIfAbsent returns the earlier owner of the generated name. Null means this is the first
     * claim, so generation goes ahead. The same qualified name means this class was already
     * handled, so it is skipped silently. A different class means two classes map to one
     * serializer name, which is reported as an error and not generated again.
     */
    private fun checkNameCollision(element: TypeElement, className: ClassName): Boolean {
        val qualifiedName = element.qualifiedName.toString()
        val generatedName = JacksonCodeGenerator.serializerName(className).canonicalName
        return when (val previous = generated.putIfAbsent(generatedName, qualifiedName)) {
            null -> true
            qualifiedName -> false
            else -> {
                message(
                    Diagnostic.Kind.ERROR,
                    "KMongo: $qualifiedName and $previous have the same generated Jackson serializer name $generatedName (nested classes with the same simple name in the same package are not supported)",
                    element
                )
                false
            }
        }
    }

    private fun message(kind: Diagnostic.Kind, message: String, element: Element) {
        processingEnv.messager.printMessage(kind, message, element)
    }

    /**
     * Climbs enclosingElement while it is a type. For a top-level class the enclosing element is a
     * package, so the class itself is returned.
     */
    private fun TypeElement.outermostClass(): TypeElement {
        val enclosing = enclosingElement as? TypeElement
        return if (enclosing != null) enclosing.outermostClass() else this
    }

    /** Collects the [JacksonClassModel] of one annotated class from its Kotlin metadata. */
    private inner class Context(val element: TypeElement, val fromSources: Boolean) {

        /**
         * Read in the constructor, so a class without Kotlin metadata fails while Context is being
         * built. That happens inside generate's try, so the failure becomes a NOTE.
         */
        private val kmClass = element.kmClass()
            ?: unsupported("not a Kotlin class")

        /**
         * Each check throws through unsupported, so the first rule broken is the one reported.
         * Properties are built first and marked as constructor parameters only at the end.
         */
        fun model(): JacksonClassModel {
            if (kmClass.kind != ClassKind.CLASS) {
                unsupported("${kmClass.kind.name.lowercase()} not supported")
            }
            if (kmClass.modality == Modality.ABSTRACT || kmClass.modality == Modality.SEALED) {
                unsupported("abstract class not supported")
            }
            if (kmClass.typeParameters.isNotEmpty()) {
                unsupported("class with type parameters not supported")
            }
            if (element.superclassElement() != null) {
                unsupported("inheritance not supported")
            }
            if (!kmClass.visibility.isAccessible()) {
                unsupported("class not accessible")
            }
            // The primary constructor is taken as the first constructor not flagged secondary.
            val constructor = kmClass.constructors.firstOrNull { !it.isSecondary }
                ?: unsupported("no primary constructor")
            if (!constructor.visibility.isAccessible()) {
                unsupported("primary constructor not accessible")
            }
            val properties = properties()
            val propertyNames = properties.map { it.name }.toSet()
            // Each constructor parameter must be a serialized property or have a default value.
            // For class C(val a: Int, b: Int), b is not a property and has no default, so C is
            // unsupported.
            constructor.valueParameters
                .firstOrNull { it.name !in propertyNames && !it.declaresDefaultValue }
                ?.let { unsupported("the constructor parameter ${it.name} is not a serialized property and has no default value") }
            val constructorParameterNames = constructor.valueParameters.map { it.name }.toSet()
            return JacksonClassModel(
                kmClass.name.toClassName(),
                properties.map { it.copy(constructorParameter = it.name in constructorParameterNames) }
            )
        }

        /**
         * Keeps non-extension properties whose backing field has the property's own name, ordered
         * by the fields' declaration index. It then drops those whose field is static or
         * transient, or that carry an active JsonIgnore.
         */
        private fun properties(): List<JacksonPropertyModel> {
            val fields = element.enclosedElements.filterIsInstance<VariableElement>()
                .filter { it.kind == ElementKind.FIELD }
                .associateBy { it.simpleName.toString() }
            // Declaration order of the fields, for example {a→0, b→1}, passed to the comparator
            // that orders the metadata properties.
            val fieldIndexes = fields.keys.withIndex().associate { (index, name) -> name to index }
            return kmClass.properties
                .filter { it.receiverParameterType == null && it.fieldSignature?.name == it.name }
                .sortedWith(FieldIndexComparator(fieldIndexes))
                .filterNot { fields[it.name]?.modifiers?.let { m -> m.contains(Modifier.STATIC) || m.contains(Modifier.TRANSIENT) } ?: false }
                .filterNot { property ->
                    annotated(fields[property.name], property).any { isJsonIgnore(it) }
                }
                .map { property(fields[it.name], it) }
        }

        /**
         * constructorParameter starts as false here and is set in model() once the primary
         * constructor is known.
         */
        private fun property(field: VariableElement?, property: KmProperty): JacksonPropertyModel {
            val type = property.returnType
            val className = type.qualifiedClassName()
            // An exact entry in VALUE_KINDS wins. Otherwise the Collection check runs before the
            // Map check, and everything else becomes OTHER.
            val kind = VALUE_KINDS[className] ?: when {
                processingEnv.isSubtypeOf(className, "java.util.Collection") -> ValueKind.COLLECTION
                processingEnv.isSubtypeOf(className, "java.util.Map") -> ValueKind.MAP
                else -> ValueKind.OTHER
            }
            // Uses the first non-empty JsonProperty value found on the field, getter or
            // constructor parameter. @JsonProperty("_id") on val id gives "_id", while an empty
            // value falls back to the property name.
            val jsonName = annotated(field, property).firstNotNullOfOrNull { element ->
                stringArgument(findAnnotation(element, JSON_PROPERTY), "value")?.takeIf { it.isNotEmpty() }
            } ?: property.name
            return JacksonPropertyModel(
                name = property.name,
                jsonName = jsonName,
                type = type.toTypeName(),
                kind = kind,
                javaType = if (kind == ValueKind.COLLECTION || kind == ValueKind.MAP) javaType(type) else null,
                readable = property.visibility.isAccessible(),
                constructorParameter = false,
                writable = property.isVar &&
                    (property.setter?.visibility ?: property.visibility).isAccessible()
            )
        }

        /** Converts a Kotlin type to a [JavaTypeModel]. */
        private fun javaType(type: KmType?): JavaTypeModel {
            // Star projections have a null type, and type-parameter classifiers are not classes,
            // so both become a plain Any.
            val classifier = type?.classifier as? KmClassifier.Class
                ?: return JavaTypeModel.Simple(ANY)
            val rawClass = classifier.name.toClassName()
            val className = rawClass.canonicalName
            val arguments = type.arguments.map { it.type }
            // Recurses into the type arguments only when their count matches the collection or map
            // shape. For example, a map of String to a list of Int becomes Map(raw,
            // Simple(String), Collection(raw, Simple(Int))).
            return when {
                arguments.size == 1 && processingEnv.isSubtypeOf(className, "java.util.Collection") ->
                    JavaTypeModel.Collection(rawClass, javaType(arguments[0]))
                arguments.size == 2 && processingEnv.isSubtypeOf(className, "java.util.Map") ->
                    JavaTypeModel.Map(rawClass, javaType(arguments[0]), javaType(arguments[1]))
                else -> JavaTypeModel.Simple(rawClass)
            }
        }

        /** Elements (field, getter, constructor parameter) possibly carrying Jackson annotations for the property. */
        private fun annotated(field: VariableElement?, property: KmProperty): List<Element> {
            // Getters are matched by the JVM getter name from the metadata and must take no
            // parameters. Constructor parameters of every constructor are matched by property
            // name.
            val getterName = property.getterSignature?.name
            val getters = element.enclosedElements.filterIsInstance<ExecutableElement>().filter {
                it.kind == ElementKind.METHOD && it.parameters.isEmpty() && it.simpleName.toString() == getterName
            }
            val parameters = element.enclosedElements.filterIsInstance<ExecutableElement>()
                .filter { it.kind == ElementKind.CONSTRUCTOR }
                .flatMap { constructor -> constructor.parameters.filter { it.simpleName.contentEquals(property.name) } }
            return listOfNotNull(field) + getters + parameters
        }

        private fun isJsonIgnore(annotated: Element): Boolean {
            // Only an explicit value of false switches the annotation off. A missing value
            // argument compares as null, which is not false, so the property is ignored.
            val annotation = findAnnotation(annotated, JSON_IGNORE) ?: return false
            return argument(annotation, "value")?.value != false
        }

        /** Internal members are accessible when generating sources of the current compilation. */
        private fun Visibility.isAccessible(): Boolean =
            this == Visibility.PUBLIC || (this == Visibility.INTERNAL && fromSources)

        /**
         * Returns Nothing, so it can sit on the right of an elvis or in place of a value.
         */
        private fun unsupported(message: String): Nothing =
            throw UnsupportedClassException(message)
    }

    /**
     * A distinct type, so generate can tell unsupported classes (NOTE) apart from real failures
     * (ERROR).
     */
    private class UnsupportedClassException(message: String) : Exception(message)
}
