/*
 * Picks out the Kotlin compile task of one source set by its name.
 */
package net.bravovio.nativesecrets

import com.android.build.api.variant.impl.capitalizeFirstChar
import org.gradle.api.Task
import org.gradle.api.specs.Spec

internal class CompilerTaskSpec(private val sourceSetName: String) : Spec<Task> {
    override fun isSatisfiedBy(task: Task): Boolean {
        // For example, source set jvmMain matches only a task named compileJvmMainKotlin.
        return task.name == "compile${sourceSetName.capitalizeFirstChar()}Kotlin"
    }
}
