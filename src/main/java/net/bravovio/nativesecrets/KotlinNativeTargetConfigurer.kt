/*
 * Handles each Kotlin/Native target: it registers a compile task for that target and adds that
 * task's output to the target's main compilation through a cinterop. Targets that are not native
 * are ignored.
 */
package net.bravovio.nativesecrets

import com.android.build.api.variant.impl.capitalizeFirstChar
import net.bravovio.nativesecrets.tasks.CompileNativeSecretsTask
import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.kotlin.gradle.plugin.KotlinTarget
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

internal class KotlinNativeTargetConfigurer(
    private val project: Project,
    private val nativeTask: TaskProvider<ParseNativeSecretsTask>,
) : Action<KotlinTarget> {
    override fun execute(target: KotlinTarget) {
        if (target !is KotlinNativeTarget) return
        val targetName = target.name
        val konanTargetName = target.konanTarget.name

        // For example, target iosArm64 gives the task compileKmpNativeSecretsIosArm64. register
        // waits to create the task until it is needed.
        val compileTask = project.tasks.register(
            "compileKmpNativeSecrets${targetName.capitalizeFirstChar()}",
            CompileNativeSecretsTask::class.java,
            CompileNativeRegistrar(nativeTask, konanTargetName, project, targetName),
        )

        // named throws if the target has no compilation called main.
        target.compilations.named("main")
            .configure(NativeCompilationConfigurer(compileTask, nativeTask))
    }
}
