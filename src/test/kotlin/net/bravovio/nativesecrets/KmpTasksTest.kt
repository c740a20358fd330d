/*
 * Runs the KMP plugin's tasks on one shared multiplatform sample with JVM, iosArm64, linuxX64 and
 * Android targets, and checks what they write. The PER_CLASS lifecycle lets the temporary
 * directory and the lazily built project last across all tests, and lets a non-static @AfterAll
 * remove them once. Each test calls run, which starts a fresh dependency walk, so tasks run again
 * even when an earlier test already ran them. Outputs are checked by reading files, compiling
 * callers or listing symbols.
 */
package net.bravovio.nativesecrets

import java.io.File
import kotlin.io.path.createTempDirectory
import net.bravovio.nativesecrets.example.runTask
import net.bravovio.nativesecrets.example.sampleProject
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** One KMP project serves every test; each runs its own tasks on it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KmpTasksTest {
    private val dir: File = createTempDirectory("kmp").toFile()

    /**
     * Built on first use by whichever test runs first. linuxX64 is added in the configure block,
     * before evaluation, so its compile task exists for the failure test.
     */
    private val project: Project by lazy {
        File(dir, "secrets.properties").writeText("apiKey=abc-123\nbase_url=https://example.com/v1\n")
        sampleProject(dir, "kmp") { extensions.getByType(KotlinMultiplatformExtension::class.java).linuxX64() }
    }
    private val kotlin get() = project.extensions.getByType(KotlinMultiplatformExtension::class.java)
    private val generated get() = File(dir, "build/generated/nativeSecrets")

    private fun run(taskName: String) = runTask(project.tasks.getByName(taskName))

    @AfterAll
    fun deleteProject() {
        dir.deleteRecursively()
    }

    /**
     * Collects the names of no-argument String functions in source order. The pattern is not
     * anchored, so it also matches after external, expect or actual; for example, "actual fun
     * base_url(): String" yields base_url.
     */
    private fun functions(source: String) = Regex("fun (\\w+)\\(\\): String").findAll(source).map { it.groupValues[1] }.toList()

    @Test
    fun `common expect object and JVM actual object declare the same functions`() {
        run("parseKmpCommonSecrets")
        run("parseKmpXorSecretsJvmMain")

        val common = File(generated, "kotlin/commonMain/com/example/secrets/NativeSecrets.kt").readText()
        val jvm = File(generated, "kotlin/jvmMain/com/example/secrets/NativeSecrets.kt").readText()
        assertTrue("expect object NativeSecrets" in common && "actual object NativeSecrets" in jvm)
        assertEquals(listOf("apiKey", "base_url"), functions(common))
        assertEquals(functions(common), functions(jvm))
        // The JVM actual object must not contain the URL's plain host text.
        assertTrue("actual fun base_url()" in jvm && "example.com" !in jvm)
    }

    @Test
    fun `compileKmpAndroidNativeSecrets builds each ABI's JNI library into the variant's jniLibs`() {
        run("compileKmpAndroidNativeSecrets")

        val kotlinObject = File(generated, "kotlin/androidMain/com/example/secrets/NativeSecrets.kt").readText()
        assertTrue("package com.example.secrets" in kotlinObject && "actual object NativeSecrets" in kotlinObject)
        assertEquals(listOf("apiKey", "base_url"), functions(kotlinObject))
        for (abi in NativeSecretsPlugin.DEFAULT_ANDROID_ABIS) {
            // -D with --defined-only lists the exported dynamic symbols that the library itself
            // defines, not the ones it imports.
            val symbols = sh(dir, "nm", "-D", "--defined-only", File(generated, "jniLibs/$abi/libnativesecrets.so").path)
            assertTrue("Java_com_example_secrets_NativeSecrets_apiKey" in symbols, abi)
            assertTrue("Java_com_example_secrets_NativeSecrets_base_1url" in symbols, abi)
        }
        // Packaging must wait for the compile task, or the merge would miss the freshly built
        // libraries.
        assertTrue(project.tasks.getByName("mergeAndroidMainJniLibFolders").dependsOnTask("compileKmpAndroidNativeSecrets"))
    }

    @Test
    fun `compileKmpNativeSecretsIosArm64 builds the library and def that the cinterop reads`() {
        run("compileKmpNativeSecretsIosArm64")

        val out = File(generated, "native/iosArm64")
        val def = File(out, "nativesecrets.def").readText()
        assertTrue("headers = c_bridge.h" in def && "package = net.bravovio.nativesecrets.interop" in def)
        assertTrue("staticLibraries = libnativesecrets.a" in def && "libraryPaths = ${out.path}" in def)
        File(out, "main.c").writeText(
            "#include <stdio.h>\n#include \"c_bridge.h\"\nint main(void) { puts(nativesecrets_base_url()); return 0; }\n",
        )
        sh(out, "cc", "-c", "-I", File(generated, "cpp/native").path, "main.c")
        sh(out, "c++", "main.o", "libnativesecrets.a", "-o", "main")
        // puts appends a newline, which is why the expected output ends in \n.
        assertEquals("https://example.com/v1\n", sh(out, "./main"))
        val ios = kotlin.targets.getByName("iosArm64") as KotlinNativeTarget
        val cinterop = ios.compilations.getByName("main").cinterops.getByName("nativesecrets")
        assertEquals(File(out, "nativesecrets.def"), cinterop.definitionFile.get().asFile)
    }

    @Test
    fun `a non-Apple native target's compile task stops before any tool runs`() {
        assertFailsWithMessage("unsupported native target 'linux_x64'") { run("compileKmpNativeSecretsLinuxX64") }
        // listFiles returns null for a missing directory, so isNullOrEmpty accepts either a
        // missing or an empty output directory.
        assertTrue(File(generated, "native/linuxX64").listFiles().isNullOrEmpty())
    }
}
