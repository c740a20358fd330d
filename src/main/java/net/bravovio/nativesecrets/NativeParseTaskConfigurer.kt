/*
 * Fills in the native parse task from the extension's secrets file, package name and key. Kotlin
 * output goes to the nativeMain subfolder and C++ output goes to the native subfolder.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.gradle.api.Action
import org.gradle.api.file.DirectoryProperty

internal class NativeParseTaskConfigurer(
    private val extension: NativeSecretsExtension,
    private val kotlinDir: DirectoryProperty,
    private val cppDir: DirectoryProperty,
) : Action<ParseNativeSecretsTask> {
    override fun execute(task: ParseNativeSecretsTask) {
        task.secretsFile.set(extension.secretsFile)
        task.packageName.set(extension.packageName)
        task.xorKey.set(extension.xorKey.map(XorKeyTransformer))
        // Unlike the JNI configurer, this one leaves useActual unset.
        task.apply {
            outputDir.set(kotlinDir.dir("nativeMain"))
            cppOutputDir.set(cppDir.dir("native"))
        }
    }
}
