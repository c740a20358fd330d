/*
 * Checks how the plugin hooks its tasks into the Android and KMP builds, after evaluation only; no
 * task is run. Each test writes a one-entry secrets file, builds a sample project, and inspects
 * the resulting extensions, source sets and task dependencies.
 */
package net.bravovio.nativesecrets

import com.android.build.api.dsl.LibraryExtension
import java.io.File
import net.bravovio.nativesecrets.example.sampleProject
import net.bravovio.nativesecrets.tasks.BaseSecretsTask
import net.bravovio.nativesecrets.tasks.ParseJniSecretsTask
import net.bravovio.nativesecrets.tasks.ParseNativeSecretsTask
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WiringTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `android job wires CMake and package to parseAndroidSecrets`() {
        File(dir, "secrets.properties").writeText("apiKey=abc\n")
        val project = sampleProject(dir, "android")

        // The Android library's external CMake build must point at the CMakeLists.txt that the
        // plugin generates under the build directory.
        val cmake = project.extensions.getByType(LibraryExtension::class.java).externalNativeBuild.cmake.path
        assertEquals(project.layout.buildDirectory.file("generated/nativeSecrets/cpp/CMakeLists.txt").get().asFile, cmake)
        // No packageName is set, so the extension reports the namespace that sampleProject gives
        // the Android library.
        assertEquals("com.example.secrets", project.extensions.getByType(NativeSecretsExtension::class.java).packageName.get())
        val cmakeTasks = project.tasks.filter { it.name.startsWith("configureCMake") || it.name.startsWith("buildCMake") }
        // Guards against the check below passing on an empty list.
        assertTrue(cmakeTasks.isNotEmpty())
        cmakeTasks.forEach { assertTrue(it.dependsOnTask("parseAndroidSecrets"), it.name) }
    }

    @Test
    fun `kmp applied after the android plugin leaves the android-only setup off`() {
        File(dir, "secrets.properties").writeText("apiKey=abc\n")
        // The configure block runs before evaluation, so here the multiplatform plugin is applied
        // after com.android.library.
        val project = sampleProject(dir, "android") {
            plugins.apply("org.jetbrains.kotlin.multiplatform")
            extensions.getByType(KotlinMultiplatformExtension::class.java).androidTarget()
        }

        // A null CMake path shows that the Android-only wiring was skipped, while the KMP common
        // task is still added to commonMain.
        assertNull(project.extensions.getByType(LibraryExtension::class.java).externalNativeBuild.cmake.path)
        val commonMain = project.extensions.getByType(KotlinMultiplatformExtension::class.java).sourceSets.getByName("commonMain")
        assertTrue((project.tasks.getByName("parseKmpCommonSecrets") as BaseSecretsTask).outputDir.get().asFile in commonMain.kotlin.srcDirs)
    }

    @Test
    fun `kmp jobs wire every source set, separate C++ dirs and the cinterop`() {
        File(dir, "secrets.properties").writeText("apiKey=abc\n")
        val project = sampleProject(dir, "kmp")
        val kotlin = project.extensions.getByType(KotlinMultiplatformExtension::class.java)

        mapOf(
            "commonMain" to "parseKmpCommonSecrets",
            "jvmMain" to "parseKmpXorSecretsJvmMain",
            "androidMain" to "parseKmpAndroidSecrets",
            "nativeMain" to "parseKmpNativeSecrets",
        ).forEach { (sourceSet, taskName) ->
            val output = (project.tasks.getByName(taskName) as BaseSecretsTask).outputDir.get().asFile
            assertTrue(output in kotlin.sourceSets.getByName(sourceSet).kotlin.srcDirs, sourceSet)
            // Each output directory is named after its source set, which keeps one set's generated
            // files out of another's.
            assertEquals(sourceSet, output.name)
        }
        val android = project.tasks.getByName("parseKmpAndroidSecrets") as ParseJniSecretsTask
        val native = project.tasks.getByName("parseKmpNativeSecrets") as ParseNativeSecretsTask
        // The Android and native jobs write C++ into separate android and native directories.
        assertEquals(listOf("android", "native"), listOf(android.cppOutputDir, native.cppOutputDir).map { it.get().asFile.name })
        // The KMP Android task is expected to use actual, matching the expect object from the
        // common task.
        assertTrue(android.useActual.get())
        val ios = kotlin.targets.getByName("iosArm64") as KotlinNativeTarget
        assertNotNull(ios.compilations.getByName("main").cinterops.findByName("nativesecrets"))
    }
}
