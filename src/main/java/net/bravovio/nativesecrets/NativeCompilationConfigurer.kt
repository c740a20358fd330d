/*
 * Adds a cinterop named nativesecrets to a native compilation and passes its setup to
 * NativeCInteropConfigurer.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.CompileNativeSecretsTask
import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.gradle.api.Action
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeCompilation

internal class NativeCompilationConfigurer(
    private val compileTask: TaskProvider<CompileNativeSecretsTask>,
    private val nativeTask: TaskProvider<ParseNativeSecretsTask>,
) : Action<KotlinNativeCompilation> {
    override fun execute(compilation: KotlinNativeCompilation) {
        // create throws if this compilation already has a cinterop with this name, so it must run
        // only once for each compilation.
        compilation.cinterops.create("nativesecrets", NativeCInteropConfigurer(compileTask, nativeTask))
    }
}
