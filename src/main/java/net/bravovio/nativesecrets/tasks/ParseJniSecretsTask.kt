/*
 * Generates Android JNI C++ sources and the matching Kotlin accessor from the secrets loaded by
 * the base task. The single parsed result feeds both generators, so the C++ and the Kotlin see the
 * same keys. The package goes to Kotlin as written and to C++ in JNI-escaped form.
 */
package net.bravovio.nativesecrets.tasks

import net.bravovio.nativesecrets.CodeGenerator
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Parsing secrets is fast and depends on external file content")
abstract class ParseJniSecretsTask : BaseSecretsTask() {
    @get:OutputDirectory
    abstract val cppOutputDir: DirectoryProperty

    /**
     * This is marked as an input so changing it reruns the task, and it reaches only the Kotlin
     * generator.
     */
    @get:Input
    abstract val useActual: Property<Boolean>

    @TaskAction
    fun parse() {
        val parsed = loadSecrets()
        val pkg = packageName.get()
        val jniPackage = CodeGenerator.jniEscapedPackage(pkg)

        // Only the C++ generator receives xorKey.
        CodeGenerator.generateAndroidCpp(
            parsed, cppOutputDir.get().asFile,
            jniPackage,
            xorKey.get()
        )
        CodeGenerator.generateAndroidKotlin(outputDir.get().asFile, pkg, parsed, useActual.get())
    }
}
