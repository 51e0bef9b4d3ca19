/*
 * For each class model, the generator uses KotlinPoet to build two source files: a ValueSerializer
 * subclass that writes the properties as a JSON object, and a ValueDeserializer subclass that
 * reads them back. Both go through `file`, which wraps the function in an internal class. That
 * class also implements the loader interface and returns a SimpleModule registering the instance
 * for the model class. The code for each property value comes from `write` or `read`: a direct
 * generator or parser member when the property kind names one, a type built from JavaTypeModel
 * when one is present, and otherwise the context's generic value handling.
 */
package org.litote.kmongo.kapt.jackson

import org.litote.kmongo.kapt.shaded.kotlinpoet.ClassName
import org.litote.kmongo.kapt.shaded.kotlinpoet.CodeBlock
import org.litote.kmongo.kapt.shaded.kotlinpoet.FileSpec
import org.litote.kmongo.kapt.shaded.kotlinpoet.FunSpec
import org.litote.kmongo.kapt.shaded.kotlinpoet.KModifier
import org.litote.kmongo.kapt.shaded.kotlinpoet.ParameterizedTypeName
import org.litote.kmongo.kapt.shaded.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import org.litote.kmongo.kapt.shaded.kotlinpoet.TypeName
import org.litote.kmongo.kapt.shaded.kotlinpoet.TypeSpec
import org.litote.kmongo.kapt.shaded.kotlinpoet.joinToCode

/**
 * Generates the Jackson 3 serializer and deserializer of a [JacksonClassModel]. Each is a
 * `JacksonModuleServiceLoader`, so that the service file can list it.
 */
internal object JacksonCodeGenerator {

    private val JSON_GENERATOR = ClassName("tools.jackson.core", "JsonGenerator")
    private val JSON_PARSER = ClassName("tools.jackson.core", "JsonParser")
    private val JSON_TOKEN = ClassName("tools.jackson.core", "JsonToken")
    private val SERIALIZATION_CONTEXT = ClassName("tools.jackson.databind", "SerializationContext")
    private val DESERIALIZATION_CONTEXT = ClassName("tools.jackson.databind", "DeserializationContext")
    private val VALUE_SERIALIZER = ClassName("tools.jackson.databind", "ValueSerializer")
    private val VALUE_DESERIALIZER = ClassName("tools.jackson.databind", "ValueDeserializer")
    private val JACKSON_MODULE = ClassName("tools.jackson.databind", "JacksonModule")
    private val SIMPLE_MODULE = ClassName("tools.jackson.databind.module", "SimpleModule")
    private val MODULE_LOADER = ClassName("org.litote.jackson", "JacksonModuleServiceLoader")

    /** Built from the simple name alone, so nested classes with the same simple name collide. */
    fun serializerName(className: ClassName) = ClassName(className.packageName, "${className.simpleName}_Serializer")

    /**
     * This uses the same naming as serializerName with a different suffix; for example,
     * `org.example.Person` becomes `org.example.Person_Deserializer`.
     */
    fun deserializerName(className: ClassName) = ClassName(className.packageName, "${className.simpleName}_Deserializer")

    fun serializer(model: JacksonClassModel): FileSpec {
        // The generated `serialize` writes the object start, then one name and value per readable
        // property in model order, then the object end.
        val body = CodeBlock.builder().addStatement("gen.writeStartObject()")
        model.properties.filter { it.readable }.forEach { property ->
            body.addStatement("gen.writeName(%S)", property.jsonName)
            // A nullable property is read once into `it`, so the null check and the write use the
            // same value; null becomes a JSON null.
            if (property.type.isNullable) {
                body.addStatement("value.%N.let { if (it == null) gen.writeNull() else %L }", property.name, write(property, CodeBlock.of("it")))
            } else {
                body.addStatement("%L", write(property, CodeBlock.of("value.%N", property.name)))
            }
        }
        body.addStatement("gen.writeEndObject()")
        val serialize = FunSpec.builder("serialize").addModifiers(KModifier.OVERRIDE)
            .addParameter("value", model.className)
            .addParameter("gen", JSON_GENERATOR)
            .addParameter("ctxt", SERIALIZATION_CONTEXT)
            .addCode(body.build())
        return file(serializerName(model.className), VALUE_SERIALIZER, model.className, "addSerializer", serialize.build())
    }

    fun deserializer(model: JacksonClassModel): FileSpec {
        // Constructor parameters feed the constructor call. Other properties are set afterwards
        // only when writable, and the rest are ignored on read.
        val (constructorProperties, otherProperties) = model.properties.partition { it.constructorParameter }
        val setProperties = otherProperties.filter { it.writable }
        // The generated loop accepts a parser positioned either on START_OBJECT, which it skips,
        // or on the first name. It stores each value under the Kotlin property name, so for Person
        // the JSON name "years" fills `values["age"]`.
        val body = CodeBlock.builder()
            .addStatement("val values = HashMap<String, Any?>()")
            .addStatement("var token = p.currentToken()")
            .addStatement("if (token == %T.START_OBJECT) token = p.nextToken()", JSON_TOKEN)
            .beginControlFlow("while (token == %T.PROPERTY_NAME)", JSON_TOKEN)
            .addStatement("val name = p.currentName()")
            .addStatement("token = p.nextToken()")
            .beginControlFlow("when (name)")
        (constructorProperties + setProperties).forEach { property ->
            body.addStatement(
                "%S -> values[%S] = if (token == %T.VALUE_NULL) null else %L",
                property.jsonName, property.name, JSON_TOKEN, read(property)
            )
        }
        // skipChildren skips a nested object or array for an unknown name. For a scalar it does
        // nothing, and the following nextToken moves past the value.
        body.addStatement("else -> p.skipChildren()")
            .endControlFlow()
            .addStatement("token = p.nextToken()")
            .endControlFlow()
        // Constructor arguments are named, so parameter order does not matter. A property missing
        // from the JSON yields null, which the cast rejects for a non-nullable type.
        val arguments = constructorProperties.map { CodeBlock.of("%N = values[%S] as %T", it.name, it.name, it.type) }
        body.addStatement("val result = %T(%L)", model.className, arguments.joinToCode(", "))
        setProperties.forEach {
            // `in values` separates an absent name from an explicit null, so setters run only for
            // names that appear in the JSON.
            body.addStatement("if (%S in values) result.%N = values[%S] as %T", it.name, it.name, it.name, it.type)
        }
        body.addStatement("return result")
        val deserialize = FunSpec.builder("deserialize").addModifiers(KModifier.OVERRIDE)
            .addParameter("p", JSON_PARSER)
            .addParameter("ctxt", DESERIALIZATION_CONTEXT)
            .returns(model.className)
            .addCode(body.build())
        return file(deserializerName(model.className), VALUE_DESERIALIZER, model.className, "addDeserializer", deserialize.build())
    }

    /**
     * The generated `module()` names the SimpleModule after the generated class. It calls
     * `register` (addSerializer or addDeserializer) with the model class and `this`.
     */
    private fun file(name: ClassName, superclass: ClassName, className: ClassName, register: String, function: FunSpec): FileSpec {
        val module = FunSpec.builder("module").addModifiers(KModifier.OVERRIDE).returns(JACKSON_MODULE)
            .addStatement("return %T(%S).%N(%T::class.java, this)", SIMPLE_MODULE, name.canonicalName, register, className)
        // The class extends the Jackson base type parameterized by the model class.
        val type = TypeSpec.classBuilder(name).addModifiers(KModifier.INTERNAL)
            .superclass(superclass.parameterizedBy(className))
            .addSuperinterface(MODULE_LOADER)
            .addFunction(module.build())
            .addFunction(function)
        return FileSpec.builder(name).addType(type.build()).build()
    }

    /**
     * Selection order: a kind with a writeMethod writes the value directly; otherwise a
     * JavaTypeModel gives a fully generic type, so that the serializer found also handles element
     * types; otherwise `ctxt.writeValue` handles the value.
     */
    private fun write(property: JacksonPropertyModel, value: CodeBlock): CodeBlock = when {
        property.kind.writeMethod != null -> CodeBlock.of("gen.%N(%L)", property.kind.writeMethod, value)
        property.javaType != null -> CodeBlock.of("ctxt.findTypedValueSerializer(%L, true).serialize(%L, gen, ctxt)", javaType(property.javaType), value)
        else -> CodeBlock.of("ctxt.writeValue(gen, %L)", value)
    }

    /**
     * This mirrors `write`: a parser member named by readProperty comes first, then a type from
     * javaType, whose simple types use `javaObjectType` so that Int becomes Integer, and finally a
     * read by the erased class.
     */
    private fun read(property: JacksonPropertyModel): CodeBlock = when {
        property.kind.readProperty != null -> CodeBlock.of("p.%N", property.kind.readProperty)
        property.javaType != null -> CodeBlock.of("ctxt.readValue<Any?>(p, %L)", javaType(property.javaType))
        else -> CodeBlock.of("ctxt.readValue(p, %T::class.java)", property.type.rawClass())
    }

    /** Builds the Jackson `JavaType` through the context's type factory, so that element types survive. */
    private fun javaType(type: JavaTypeModel): CodeBlock = when (type) {
        is JavaTypeModel.Simple -> CodeBlock.of("ctxt.typeFactory.constructType(%T::class.javaObjectType)", type.rawClass)
        is JavaTypeModel.Collection ->
            CodeBlock.of("ctxt.typeFactory.constructCollectionType(%T::class.java, %L)", type.rawClass, javaType(type.element))
        is JavaTypeModel.Map ->
            CodeBlock.of("ctxt.typeFactory.constructMapType(%T::class.java, %L, %L)", type.rawClass, javaType(type.key), javaType(type.value))
    }

    /**
     * Type arguments and nullability are dropped for the class literal, so `List<Long>?` becomes
     * `List`. Any other TypeName, such as a lambda type, fails the cast.
     */
    private fun TypeName.rawClass(): ClassName =
        ((this as? ParameterizedTypeName)?.rawType ?: this as ClassName).copy(nullable = false) as ClassName
}
