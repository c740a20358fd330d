/*
 * Maps any parse task to its Kotlin output directory. KmpSourceSetAction adds that directory as a
 * source root through flatMap.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.BaseSecretsTask
import org.gradle.api.Transformer
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal object SecretsOutputDirTransformer :
    Transformer<Provider<out Directory>, BaseSecretsTask> {
    override fun transform(task: BaseSecretsTask): Provider<out Directory> {
        return task.outputDir
    }
}
