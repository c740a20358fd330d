package net.bravovio.nativesecrets

import com.android.build.api.dsl.CommonExtension
import com.android.build.api.dsl.KotlinMultiplatformAndroidLibraryExtension
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.KotlinMultiplatformAndroidComponentsExtension
import com.android.build.api.variant.KotlinMultiplatformAndroidVariant
import com.android.build.api.variant.Variant
import com.android.build.api.variant.impl.capitalizeFirstChar
import net.bravovio.nativesecrets.Constants.ANDROID_APPLICATION_PLUGIN_ID
import net.bravovio.nativesecrets.Constants.ANDROID_KMP_LIBRARY_PLUGIN_ID
import net.bravovio.nativesecrets.Constants.ANDROID_LIBRARY_PLUGIN_ID
import net.bravovio.nativesecrets.Constants.CMAKE_FILE
import net.bravovio.nativesecrets.Constants.EXTENSION_NAME
import net.bravovio.nativesecrets.Constants.KOTLIN_MULTIPLATFORM_PLUGIN_ID
import net.bravovio.nativesecrets.tasks.BaseSecretsTask
import net.bravovio.nativesecrets.tasks.CompileAndroidNativeSecretsTask
import net.bravovio.nativesecrets.tasks.ParseJniSecretsTask
import net.bravovio.nativesecrets.tasks.ParseKmpCommonSecretsTask
import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import net.bravovio.nativesecrets.tasks.ParseXorSecretsTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.TaskProvider
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

public class NativeSecretsPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create(
            EXTENSION_NAME,
            NativeSecretsExtension::class.java,
        )

        val cppGeneratedDir = project.objects.directoryProperty()
            .convention(project.layout.buildDirectory.dir("generated/nativeSecrets/cpp"))

        val kotlinGeneratedDir = project.objects.directoryProperty()
            .convention(project.layout.buildDirectory.dir("generated/nativeSecrets/kotlin"))

        // withId defers setup until the plugin is applied, so the order in which plugins are
        // applied in the build script does not matter.
        project.plugins.withId(KOTLIN_MULTIPLATFORM_PLUGIN_ID) {
            configureKmp(project, extension, cppGeneratedDir, kotlinGeneratedDir)
        }

        for (pluginId in listOf(ANDROID_APPLICATION_PLUGIN_ID, ANDROID_LIBRARY_PLUGIN_ID)) {
            project.plugins.withId(pluginId) {
                // KMP Android targets are handled via KotlinMultiplatformAndroidComponentsExtension.
                // Only set up non-KMP Android configuration.
                if (!project.plugins.hasPlugin(KOTLIN_MULTIPLATFORM_PLUGIN_ID)) {
                    configureAndroid(project, extension, cppGeneratedDir, kotlinGeneratedDir)
                }
            }
        }
    }

    private fun configureKmp(
        project: Project,
        extension: NativeSecretsExtension,
        cppDir: DirectoryProperty,
        kotlinDir: DirectoryProperty,
    ) {
        val kmpExtension = project.extensions.getByType(KotlinMultiplatformExtension::class.java)

        val commonTask = registerParseTask<ParseKmpCommonSecretsTask>(project, "parseKmpCommonSecrets", extension) {
            outputDir.set(kotlinDir.dir("commonMain"))
        }

        val parseAndroid = project.tasks.register(
            "parseKmpAndroidSecrets",
            ParseJniSecretsTask::class.java,
            JniParseTaskConfigurer(extension, kotlinDir, cppDir),
        )

        val parseNative = project.tasks.register(
            "parseKmpNativeSecrets",
            ParseNativeSecretsTask::class.java,
            NativeParseTaskConfigurer(extension, kotlinDir, cppDir),
        )

        kmpExtension.sourceSets.configureEach(
            KmpSourceSetAction(commonTask, parseAndroid, parseNative, project, this, extension, kotlinDir),
        )

        // Wire native actual generation into native compile tasks.
        kmpExtension.targets.configureEach(KotlinNativeTargetConfigurer(project, parseNative))

        // Android JNI setup for KMP library targets
        project.plugins.withId(ANDROID_KMP_LIBRARY_PLUGIN_ID) {
            configureKmpAndroidJni(project, extension, parseAndroid)
        }
    }

    // One XOR parse task per JVM/JS-like source set
    internal fun configureKmpXorTask(
        project: Project,
        extension: NativeSecretsExtension,
        kotlinDir: DirectoryProperty,
        sourceSetName: String,
    ): TaskProvider<ParseXorSecretsTask> =
        registerParseTask<ParseXorSecretsTask>(
            project,
            "parseKmpXorSecrets${sourceSetName.capitalizeFirstChar()}",
            extension,
        ) {
            outputDir.set(kotlinDir.dir(sourceSetName))
        }

    /**
     * Configures JNI compilation for KMP Android library targets.
     * Uses KotlinMultiplatformAndroidComponentsExtension so task wiring happens inside
     * `finalizeDsl` / `onVariants` closures.
     */
    private fun configureKmpAndroidJni(
        project: Project,
        extension: NativeSecretsExtension,
        parseAndroid: TaskProvider<ParseJniSecretsTask>,
    ) {
        // Without the KMP Android components extension there is nothing to wire, so JNI
        // compilation is skipped silently.
        val androidComponents = project.extensions.findByType(
            KotlinMultiplatformAndroidComponentsExtension::class.java,
        ) ?: return

        // Default minSdk; overridden by the DSL value when set
        val minSdkProperty = project.objects.property(Int::class.java)
            .convention(DEFAULT_MIN_SDK)

        androidComponents.finalizeDsl { dsl: KotlinMultiplatformAndroidLibraryExtension ->
            extension.packageName.convention(dsl.namespace)
            // A null minSdk in the DSL leaves the property at its DEFAULT_MIN_SDK convention of
            // 21.
            dsl.minSdk?.let { minSdkProperty.set(it) }
        }

        // All four ABIs are always compiled, whatever the consuming app itself targets.
        val compileTask = project.tasks.register(
            "compileKmpAndroidNativeSecrets",
            CompileAndroidNativeSecretsTask::class.java,
            CompileAndroidRegistrar(parseAndroid, androidComponents, minSdkProperty, project),
        )

        // Wire compiled JNI libraries into the variant's jniLibs sources for packaging
        androidComponents.onVariants { variant: KotlinMultiplatformAndroidVariant ->
            variant.sources.jniLibs?.addGeneratedSourceDirectory(
                compileTask,
                CompileAndroidOutputDir,
            )
        }
    }

    internal fun configureAndroid(
        project: Project,
        extension: NativeSecretsExtension,
        cppDir: DirectoryProperty,
        kotlinDir: DirectoryProperty,
    ) {
        val parseTask = registerParseTask<ParseJniSecretsTask>(project, "parseAndroidSecrets", extension) {
            outputDir.set(kotlinDir.dir("android"))
            cppOutputDir.set(cppDir)
            useActual.set(false)
        }

        // Without the Android components extension, the parse task is still registered but is
        // never wired into the build.
        val androidComponents = project.extensions.findByType(AndroidComponentsExtension::class.java)
            ?: return

        // The multiplatform plugin may be applied after the Android one; each callback below runs
        // once every plugin of the build script is applied, so each checks for it again.
        val kmpApplied = { project.plugins.hasPlugin(KOTLIN_MULTIPLATFORM_PLUGIN_ID) }

        // Set default externalNativeBuild path before variant API finalizes DSL properties
        // AGP leaves the DSL type of the star-projected extension unbounded; every Android plugin's
        // DSL is a CommonExtension.
        @Suppress("UNCHECKED_CAST")
        (androidComponents as AndroidComponentsExtension<CommonExtension<*, *, *, *, *, *>, *, *>).finalizeDsl { ext ->
            if (kmpApplied()) return@finalizeDsl
            extension.packageName.convention(ext.namespace)

            // A CMake path already set in the build script is kept; only an unset path is pointed
            // at the generated CMakeLists.txt.
            if (ext.externalNativeBuild.cmake.path == null) {
                // Calling get() here requires the build directory to be resolvable once the DSL is
                // finalized.
                ext.externalNativeBuild.cmake.path = cppDir.get().asFile.resolve(CMAKE_FILE)
            }
        }

        // Add generated Kotlin source to compilation
        androidComponents.onVariants { variant: Variant ->
            if (kmpApplied()) return@onVariants
            variant.sources.java?.addGeneratedSourceDirectory(
                parseTask,
                ParseJniSecretsTask::outputDir,
            )
        }

        // Ensure the parse task runs before the CMake tasks
        project.tasks.matching { it.name.matchesCmakeTaskName() }.configureEach {
            if (!kmpApplied()) dependsOn(parseTask)
        }
    }

    private inline fun <reified T : BaseSecretsTask> registerParseTask(
        project: Project,
        name: String,
        extension: NativeSecretsExtension,
        crossinline configure: T.() -> Unit,
    ): TaskProvider<T> {
        // Caller configuration runs last, so it can override any of the shared defaults set by
        // ParseTaskAction.
        return project.tasks.register(name, T::class.java, ParseTaskAction<T>(extension) { it.configure() })
    }

    companion object {
        private const val DEFAULT_MIN_SDK = 21

        /** All Android ABIs we support for JNI targets. */
        internal val DEFAULT_ANDROID_ABIS = listOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64")

        internal val JVM_LIKE_SOURCE_SETS = setOf("jvmMain", "desktopMain", "jsMain", "wasmJsMain")

        /**
         * The name checks are case-sensitive except for the externalNativeBuild check, which
         * ignores case.
         */
        internal fun String.matchesCmakeTaskName(): Boolean =
            contains("externalNativeBuild", ignoreCase = true) ||
                startsWith("configureCMake") ||
                startsWith("buildCMake") ||
                startsWith("generateJsonModel")
    }
}
