/*
 * A Maven Shade resource transformer. It rewrites each `.kotlin_module` resource's package names
 * and facade class names with the first matching relocator, then writes the re-encoded bytes under
 * the original resource path. Shade calls canTransformResource and processResource for each
 * resource, then hasTransformedResource and modifyOutputStream. The map holds the results between
 * those calls.
 */
package org.example.adapters.shade

import java.io.InputStream
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.metadata.jvm.KmModule
import kotlin.metadata.jvm.KmPackageParts
import kotlin.metadata.jvm.KotlinModuleMetadata
import org.apache.maven.plugins.shade.relocation.Relocator
import org.apache.maven.plugins.shade.resource.ResourceTransformer

/**
 * Rewrites the `.kotlin_module` files of shaded jars under the relocated package and facade names, so that the
 * Kotlin compiler finds the top-level declarations of the relocated packages.
 */
class KotlinModuleTransformer : ResourceTransformer {

    /**
     * Results are keyed by resource path, so a later resource with the same path replaces the
     * earlier bytes.
     */
    private val modules = mutableMapOf<String, ByteArray>()

    override fun canTransformResource(resource: String) = resource.endsWith(".kotlin_module")

    override fun processResource(resource: String, input: InputStream, relocators: List<Relocator>) {
        // The first relocator that accepts the path wins; a path no relocator accepts is left
        // unchanged.
        fun relocate(path: String) = relocators.firstOrNull { it.canRelocatePath(path) }?.relocatePath(path) ?: path
        // A package is relocated as a directory path. For example, `a.b` becomes `a/b/`; a
        // relocator might turn that into `x/a/b/`, which becomes `x.a.b`.
        fun relocatePackage(name: String) = relocate(name.replace('.', '/') + "/").dropLast(1).replace('/', '.')

        val metadata = KotlinModuleMetadata.read(input.readBytes())
        val module = KmModule()
        metadata.kmModule.packageParts.forEach { (name, parts) ->
            module.packageParts[relocatePackage(name)] = KmPackageParts(
                parts.fileFacades.mapTo(mutableListOf(), ::relocate),
                parts.multiFileClassParts.entries.associateTo(mutableMapOf()) { relocate(it.key) to relocate(it.value) }
            )
        }
        // write() encodes the replaced module with the version of the metadata that was read.
        metadata.kmModule = module
        modules[resource] = metadata.write()
    }

    override fun hasTransformedResource() = modules.isNotEmpty()

    override fun modifyOutputStream(jar: JarOutputStream) {
        modules.forEach { (name, bytes) ->
            jar.putNextEntry(JarEntry(name))
            // Each putNextEntry call closes the previous entry.
            jar.write(bytes)
        }
    }
}
