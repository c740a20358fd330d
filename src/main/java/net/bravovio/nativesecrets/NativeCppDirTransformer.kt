/*
 * Lazily maps the native parse task to its C++ output directory, which the cinterop uses as an
 * include directory.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal object NativeCppDirTransformer :
    Transformer<Provider<out Directory>, ParseNativeSecretsTask> {
    override fun transform(task: ParseNativeSecretsTask): Provider<out Directory> {
        return task.cppOutputDir
    }
}
