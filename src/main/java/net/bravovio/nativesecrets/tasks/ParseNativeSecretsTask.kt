/*
 * Generates, from the secrets loaded by the base task, C++ sources for Apple targets plus a
 * Kotlin/Native wrapper over the cinterop bindings. parse writes the header, implementation, C
 * bridge and CMake file into cppOutputDir. It then renders one Kotlin file into the package
 * directory under outputDir. Secret values and xorKey go only to the C++ generators, while the
 * Kotlin side receives key names alone.
 */
package net.bravovio.nativesecrets.tasks

import java.io.File
import net.bravovio.nativesecrets.CodeGenerator
import net.bravovio.nativesecrets.Constants.INTEROP_PACKAGE
import net.bravovio.nativesecrets.Constants.KOTLIN_FILENAME
import net.bravovio.nativesecrets.TemplateEngine
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Parsing secrets is fast and depends on external file content")
abstract class ParseNativeSecretsTask : BaseSecretsTask() {
    @get:OutputDirectory
    abstract val cppOutputDir: DirectoryProperty

    @TaskAction
    fun parse() {
        val parsed = loadSecrets()
        val pkg = packageName.get()
        // The key is read once, and of the four C++ generators only generateCppFile receives it.
        val xor = xorKey.get()

        // Generate compilable C++ (header + src + c_bridge + CMakeLists).
        val cppDir = cppOutputDir.get().asFile
        CodeGenerator.generateHeaderFile(parsed, cppDir)
        CodeGenerator.generateCppFile(parsed, cppDir, xor)
        CodeGenerator.generateCBridgeFile(parsed, cppDir)
        CodeGenerator.generateCMake(cppDir, true)

        // Generate the Kotlin wrapper over the cinterop bindings.
        // Dots in the package name become directories, matching the generated package declaration.
        val targetDir = File(outputDir.get().asFile, pkg.replace(".", "/")).also { it.mkdirs() }
        // Entries are joined with newlines and inserted as ENTRIES, the same as in the common
        // task.
        val entries = TemplateEngine.renderEntries(
            "NativeSecrets.native.kt.entry.tmpl", "\n",
            parsed.keys.map { mapOf("KEY" to it) }
        )
        // This differs from the common variant only in its template names and the extra
        // INTEROP_PACKAGE value.
        File(targetDir, "$KOTLIN_FILENAME.kt").writeText(
            TemplateEngine.render(
                "NativeSecrets.native.kt.tmpl",
                mapOf(
                    "PACKAGE" to pkg,
                    "INTEROP_PACKAGE" to INTEROP_PACKAGE,
                    "OBJECT_NAME" to KOTLIN_FILENAME,
                    "ENTRIES" to entries
                )
            )
        )
    }
}
