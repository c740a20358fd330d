/*
 * Sets up the cinterop so that its definition file comes from the native compile task's output.
 * Its include directory is the native parse task's C++ output.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.CompileNativeSecretsTask
import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.gradle.api.Action
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.kotlin.gradle.plugin.mpp.DefaultCInteropSettings

internal class NativeCInteropConfigurer(
    private val compileTask: TaskProvider<CompileNativeSecretsTask>,
    private val nativeTask: TaskProvider<ParseNativeSecretsTask>,
) : Action<DefaultCInteropSettings> {
    override fun execute(settings: DefaultCInteropSettings) {
        // flatMap over the task providers keeps both values lazy, and ties the cinterop to the
        // tasks that produce them.
        settings.definitionFile.set(compileTask.flatMap(DefFileTransformer))
        settings.includeDirs(nativeTask.flatMap(NativeCppDirTransformer))
    }
}
