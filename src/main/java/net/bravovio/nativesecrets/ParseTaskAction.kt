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
    override fun execute(register: T) {
        register.secretsFile.set(extension.secretsFile)
        register.packageName.set(extension.packageName)
        // Masks the key to its low eight bits, so a value of 300 becomes 44 and -1 becomes 255;
        // the task then always sees a byte in 0..255.
        register.xorKey.set(extension.xorKey.map { it.toInt() and 0xFF })
        // Runs after the shared properties are set, so the block can read or override them.
        configure(register)
    }
}
