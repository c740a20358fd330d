/*
 * Fills in a JNI parse task from the extension's secrets file, package name and key. Kotlin output
 * goes to the androidMain subfolder and C++ output goes to the android subfolder.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.ParseJniSecretsTask
import org.gradle.api.Action
import org.gradle.api.file.DirectoryProperty

internal class JniParseTaskConfigurer(
    private val extension: NativeSecretsExtension,
    private val kotlinDir: DirectoryProperty,
    private val cppDir: DirectoryProperty,
) : Action<ParseJniSecretsTask> {
    override fun execute(task: ParseJniSecretsTask) {
        task.secretsFile.set(extension.secretsFile)
        task.packageName.set(extension.packageName)
        task.xorKey.set(extension.xorKey.map(XorKeyTransformer))
        task.apply {
            outputDir.set(kotlinDir.dir("androidMain"))
            cppOutputDir.set(cppDir.dir("android"))
            // Of the two parse configurers shown, only this one sets useActual.
            useActual.set(true)
        }
    }
}
