/*
 * Adds generated secrets to one Kotlin Multiplatform source set. It picks the parse task for that
 * set, adds the task's output directory as a Kotlin source root, and makes the set's compile task
 * depend on the parse task. commonMain, androidMain and nativeMain use the parse tasks passed in,
 * while JVM-like sets get a task from the plugin's configureKmpXorTask.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.BaseSecretsTask
import net.bravovio.nativesecrets.tasks.ParseJniSecretsTask
import net.bravovio.nativesecrets.tasks.ParseKmpCommonSecretsTask
import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.kotlin.gradle.plugin.KotlinSourceSet

internal class KmpSourceSetAction(
    private val commonTask: TaskProvider<ParseKmpCommonSecretsTask>,
    private val androidTask: TaskProvider<ParseJniSecretsTask>,
    private val nativeTask: TaskProvider<ParseNativeSecretsTask>,
    private val project: Project,
    private val plugin: NativeSecretsPlugin,
    private val extension: NativeSecretsExtension,
    private val kotlinDir: DirectoryProperty,
) : Action<KotlinSourceSet> {
    override fun execute(sourceSet: KotlinSourceSet) {
        val sourceSetName = sourceSet.name
        // Pick the parse task that generates sources for this source set; others are left alone.
        val parseTask: TaskProvider<out BaseSecretsTask>? = when {
            sourceSetName == "commonMain" -> commonTask
            sourceSetName == "androidMain" -> androidTask
            sourceSetName == "nativeMain" -> nativeTask
            // Reached only when none of the three fixed names matched.
            sourceSetName in NativeSecretsPlugin.JVM_LIKE_SOURCE_SETS ->
                plugin.configureKmpXorTask(project, extension, kotlinDir, sourceSetName)
            else -> null
        }
        // Any source set with no parse task gets null and is skipped, so it gets no source root
        // and no dependency.
        parseTask?.let { t ->
            sourceSet.kotlin.srcDir(t.flatMap(SecretsOutputDirTransformer))
            // matching with configureEach works lazily, so compile tasks registered after this
            // call also get the dependency.
            project.tasks.matching(CompilerTaskSpec(sourceSetName))
                .configureEach(DependsOnAction(t))
        }
    }
}
