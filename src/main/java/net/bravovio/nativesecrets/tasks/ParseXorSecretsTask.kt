/*
 * Loads secrets, XOR-encodes each value with the configured key, and fills a per-secret entry
 * template. The entries are joined by blank lines, placed in a file template, and written as one
 * Kotlin source file in the package's folder.
 */
package net.bravovio.nativesecrets.tasks

import java.io.File

import net.bravovio.nativesecrets.CodeGenerator
import net.bravovio.nativesecrets.Constants.KOTLIN_FILENAME
import net.bravovio.nativesecrets.TemplateEngine

import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * Parses secrets and generates Kotlin source with XOR obfuscated values as byte arrays.
 */
@DisableCachingByDefault(because = "Parsing secrets is fast and depends on external file content")
abstract class ParseXorSecretsTask : BaseSecretsTask() {
    @TaskAction
    fun parse() {
        val secrets = loadSecrets()
        val pkg = packageName.get()
        val currentXorKey = xorKey.get()
        // Dots become folders, e.g. a.b gives outputDir/a/b; mkdirs runs before the write below.
        val dir = File(outputDir.get().asFile, pkg.replace(".", "/")).also { it.mkdirs() }
        // For example, key 171 is shown as 0xAB in every entry.
        val xorHex = "0x${currentXorKey.toString(16).uppercase()}"

        val entries = TemplateEngine.renderEntries("NativeSecrets.xor.kt.entry.tmpl", "\n\n", secrets.map { (key, value) ->
            val xorBytes = CodeGenerator.obfuscate(value, currentXorKey).joinToString(", ") { "(0x${it.toString(16)}).toByte()" }
            mapOf("KEY" to key, "XOR_BYTES_KT" to xorBytes, "XOR_HEX" to xorHex)
        })

        val content = TemplateEngine.render("NativeSecrets.xor.kt.tmpl", mapOf(
            "PACKAGE" to pkg,
            "OBJECT_NAME" to KOTLIN_FILENAME,
            "ENTRIES" to entries,
        ))

        // Replaces any existing file with this name.
        File(dir, "$KOTLIN_FILENAME.kt").writeText(content)
    }
}
