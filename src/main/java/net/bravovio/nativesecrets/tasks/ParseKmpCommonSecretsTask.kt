/*
 * Writes the common-source Kotlin declaration of the secrets object, with one entry rendered per
 * secret key. Only key names reach the templates; no values are written.
 */
package net.bravovio.nativesecrets.tasks

import java.io.File
import net.bravovio.nativesecrets.Constants.KOTLIN_FILENAME
import net.bravovio.nativesecrets.TemplateEngine
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Parsing secrets is fast and depends on external file content")
abstract class ParseKmpCommonSecretsTask : BaseSecretsTask() {
    @TaskAction
    fun parse() {
        val parsed = loadSecrets()
        val pkg = packageName.get()
        // Dots become directories, so "com.example" is written under outputDir/com/example, which
        // is created if missing.
        val dir = File(outputDir.get().asFile, pkg.replace(".", "/")).also { it.mkdirs() }
        // Each key is rendered through the entry template, and the pieces are joined with newlines
        // and spliced into the outer template as ENTRIES.
        val entries = TemplateEngine.renderEntries(
            "NativeSecrets.common.kt.entry.tmpl", "\n",
            parsed.keys.map { mapOf("KEY" to it) }
        )
        File(dir, "$KOTLIN_FILENAME.kt").writeText(
            TemplateEngine.render(
                "NativeSecrets.common.kt.tmpl",
                mapOf(
                    "PACKAGE" to pkg,
                    "OBJECT_NAME" to KOTLIN_FILENAME,
                    "ENTRIES" to entries
                )
            )
        )
    }
}
