/*
 * Sets up one native compile task for a single Kotlin/Native target. It builds the C++ sources
 * from the native parse task for that target's konan name.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.CompileNativeSecretsTask
import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal class CompileNativeRegistrar(
    private val nativeTask: TaskProvider<ParseNativeSecretsTask>,
    private val konanTargetName: String,
    private val project: Project,
    private val targetName: String,
) : Action<CompileNativeSecretsTask> {
    override fun execute(task: CompileNativeSecretsTask) {
        task.cppSourceDir.set(nativeTask.flatMap(ParseCppDirTransformer))
        task.konanTargetName.set(konanTargetName)
        // Each target gets its own folder, so the outputs of different targets stay apart: target
        // iosArm64 writes to build/generated/nativeSecrets/native/iosArm64.
        task.outputDir.set(project.layout.buildDirectory.dir("generated/nativeSecrets/native/$targetName"))
        task.dependsOn(nativeTask)
    }
}
