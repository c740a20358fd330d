/*
 * Lazily maps a JNI parse task to its C++ output directory. The Android compile task uses this
 * through flatMap as its source directory.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.ParseJniSecretsTask
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal object JniCppDirTransformer :
    Transformer<Provider<out Directory>, ParseJniSecretsTask> {
    override fun transform(task: ParseJniSecretsTask): Provider<out Directory> {
        return task.cppOutputDir
    }
}
