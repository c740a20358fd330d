/*
 * Gradle action that makes each task it configures depend on one parse task, so that parse task
 * runs first.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.BaseSecretsTask
import org.gradle.api.Action
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

internal class DependsOnAction(
    private val parseTask: TaskProvider<out BaseSecretsTask>,
) : Action<Task> {
    override fun execute(task: Task) {
        task.dependsOn(parseTask)
    }
}
