package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.BaseSecretsTask

import org.gradle.api.Action

/**
 * Gradle `Action` that wires extension `Property` values into a `BaseSecretsTask`'s
 * corresponding task `Property` values, then applies the [configure] block for the
 * remaining task-specific inputs.
 */
internal class ParseTaskAction<T : BaseSecretsTask>(
    private val extension: NativeSecretsExtension,
    private val configure: (T) -> Unit,
) : Action<T> {
    override fun execute(task: T) {
        task.secretsFile.set(extension.secretsFile)
        task.packageName.set(extension.packageName)
        // The task then always sees a byte in 0..255.
        task.xorKey.set(extension.xorKey.map(XorKeyTransformer))
        // Runs after the shared properties are set, so the block can read or override them.
        configure(task)
    }
}
