/*
 * Returns the native parse task's C++ output directory, the same as NativeCppDirTransformer. Each
 * per-target compile task uses it as its source directory.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal object ParseCppDirTransformer :
    Transformer<Provider<out Directory>, ParseNativeSecretsTask> {
    override fun transform(task: ParseNativeSecretsTask): Provider<out Directory> {
        return task.cppOutputDir
    }
}
