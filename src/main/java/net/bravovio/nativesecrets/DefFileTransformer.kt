/*
 * Lazily maps a native compile task to the cinterop definition file inside its output directory.
 * Because the path comes from the task, users of it are tied to that task's output.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.Constants.DEF_FILE
import net.bravovio.nativesecrets.tasks.CompileNativeSecretsTask
import org.gradle.api.Transformer
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider

internal object DefFileTransformer :
    Transformer<Provider<out RegularFile>, CompileNativeSecretsTask> {
    override fun transform(task: CompileNativeSecretsTask): Provider<out RegularFile> {
        return task.outputDir.file(DEF_FILE)
    }
}
