package net.bravovio.nativesecrets

import java.io.File
import org.gradle.api.Task
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.assertThrows

/** Runs [command] in [dir] and returns what it printed; fails when it fails. */
fun sh(dir: File, vararg command: String): String {
    // stderr is merged so a failure message shows it too.
    val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
    // All output is read before waitFor, so a full pipe cannot block the process.
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command.joinToString(" ")} failed:\n$output" }
    return output
}

fun Task.dependsOnTask(name: String) =
    taskDependencies.getDependencies(this).any { it.name == name }

/** Asserts that [block] fails with [message] somewhere in the chain of causes that Gradle wraps. */
fun assertFailsWithMessage(message: String, block: () -> Unit) {
    val error = assertThrows<Exception>(block)
    // Gradle wraps task failures, so every cause is searched; a null message counts as empty.
    assertTrue(generateSequence<Throwable>(error) { it.cause }.any { message in it.message.orEmpty() })
}
