/*
 * Base for Gradle tasks that read secrets: it declares a properties file tracked by relative path,
 * an output directory, a package name and an integer key. Subclasses call loadSecrets while the
 * task runs to get the file's entries as a string map.
 */
package net.bravovio.nativesecrets.tasks

import java.util.Properties

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Parsing secrets is fast and depends on external file content")
abstract class BaseSecretsTask : DefaultTask() {

  @get:InputFile
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val secretsFile: RegularFileProperty

  @get:OutputDirectory
  abstract val outputDir: DirectoryProperty

  @get:Input
  abstract val packageName: Property<String>

  @get:Input
  abstract val xorKey: Property<Int>

  protected fun loadSecrets(): Map<String, String> {
    val file = secretsFile.get().asFile
    require(file.exists()) { "Secrets file not found at ${file.absolutePath}" }
    val props = Properties()
    file.inputStream().use { props.load(it) }
    // Properties can hold non-String keys, so those entries are dropped and every value is turned
    // into a String.
    return props
      .filterKeys { it is String }
      .mapKeys { it.key.toString() }
      .mapValues { it.value.toString() }
  }
}
