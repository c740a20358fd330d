/*
 * Sets up the Android native-secrets compile task. The task reads the C++ sources that the JNI
 * parse task writes, and builds them with the NDK and SDK locations from the Android components
 * extension.
 */
package net.bravovio.nativesecrets

import com.android.build.api.variant.KotlinMultiplatformAndroidComponentsExtension
import net.bravovio.nativesecrets.tasks.CompileAndroidNativeSecretsTask
import net.bravovio.nativesecrets.tasks.ParseJniSecretsTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskProvider

internal class CompileAndroidRegistrar(
    private val androidTask: TaskProvider<ParseJniSecretsTask>,
    private val components: KotlinMultiplatformAndroidComponentsExtension,
    private val minSdkProperty: Property<Int>,
    private val project: Project,
) : Action<CompileAndroidNativeSecretsTask> {
    override fun execute(task: CompileAndroidNativeSecretsTask) {
        // flatMap keeps this lazy, so the parse task's cppOutputDir is resolved only when the
        // compile task needs it.
        task.cppSourceDir.set(androidTask.flatMap(JniCppDirTransformer))
        task.ndkDir.set(components.sdkComponents.ndkDirectory)
        task.sdkDir.set(components.sdkComponents.sdkDirectory)
        task.minSdk.set(minSdkProperty)
        task.abis.set(NativeSecretsPlugin.DEFAULT_ANDROID_ABIS)
        // Writes to a fixed folder under the build directory, and the same path is used for every
        // ABI in the list.
        task.outputDir.set(project.layout.buildDirectory.dir("generated/nativeSecrets/jniLibs"))
        // Explicit dependency makes the parse task run before this one, so its C++ sources exist
        // first.
        task.dependsOn(androidTask)
    }
}
