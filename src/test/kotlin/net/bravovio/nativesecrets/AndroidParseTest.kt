/*
 * Checks the Android sample end to end. Each test writes a secrets file into a fresh temporary
 * project and runs parseAndroidSecrets through the example runner. It then compiles the generated
 * C++ with a small caller using the host c++ compiler and runs it. nm checks confirm the JNI
 * symbol names the generated Kotlin object relies on.
 */
package net.bravovio.nativesecrets

import java.io.File
import net.bravovio.nativesecrets.example.runTask
import net.bravovio.nativesecrets.example.sampleProject
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AndroidParseTest {
    @TempDir
    lateinit var dir: File

    /**
     * The parse task's C++ output directory; compileAndCall also writes main.cpp and the main
     * binary here, next to the generated sources.
     */
    private val cppDir get() = File(dir, "build/generated/nativeSecrets/cpp")

    private fun parsedProject(): Project {
        File(dir, "secrets.properties").writeText("apiKey=abc-123\nbase_url=https://example.com/v1\n")
        // runTask runs the task's dependencies first, so the project is fully parsed when this
        // returns.
        return sampleProject(dir, "android").also { runTask(it.tasks.getByName("parseAndroidSecrets")) }
    }

    /** Builds the generated C++ with a caller of each secret and returns what the caller prints. */
    private fun compileAndCall(): String {
        File(cppDir, "main.cpp").writeText(
            "#include <iostream>\n#include \"secrets.h\"\n" +
                "int main() { std::cout << secrets::apiKey() << ' ' << secrets::base_url(); }\n",
        )
        val jdk = System.getProperty("java.home")
        // Puts the JDK's header directories on the include path so jni_bridge.cpp compiles; the
        // include/linux part ties this test to a Linux JDK.
        sh(cppDir, "c++", "-std=c++17", "-I$jdk/include", "-I$jdk/include/linux",
            "main.cpp", "secrets.cpp", "jni_bridge.cpp", "-o", "main")
        return sh(cppDir, "./main")
    }

    @Test
    fun `parseAndroidSecrets writes C++ that gives each secret back under the object's JNI names`() {
        parsedProject()

        assertEquals("abc-123 https://example.com/v1", compileAndCall())
        // The generated source must not contain the plain value, only its encoded bytes.
        assertFalse("abc-123" in File(cppDir, "secrets.cpp").readText())
        val kotlin = File(dir, "build/generated/nativeSecrets/kotlin/android/com/example/secrets/NativeSecrets.kt").readText()
        assertTrue("package com.example.secrets" in kotlin && "object NativeSecrets" in kotlin)
        assertTrue("external fun apiKey(): String" in kotlin && "external fun base_url(): String" in kotlin)
        val symbols = sh(cppDir, "nm", "main")
        assertTrue("Java_com_example_secrets_NativeSecrets_apiKey" in symbols)
        // JNI escapes an underscore in a name as _1, so base_url appears as base_1url.
        assertTrue("Java_com_example_secrets_NativeSecrets_base_1url" in symbols)
    }

    @Test
    fun `another xorKey changes the bytes and still gives the secret back`() {
        val project = parsedProject()
        val defaultKeyCpp = File(cppDir, "secrets.cpp").readText()

        project.extensions.getByType(NativeSecretsExtension::class.java).xorKey.set(0x5C.toUByte())
        // runTask gets a new done set here, so the task runs again on the same project with the
        // changed key.
        runTask(project.tasks.getByName("parseAndroidSecrets"))

        assertNotEquals(defaultKeyCpp, File(cppDir, "secrets.cpp").readText())
        assertEquals("abc-123 https://example.com/v1", compileAndCall())
    }

    @Test
    fun `a missing secrets file stops the parse task`() {
        val project = sampleProject(dir, "android")

        assertFailsWithMessage("Secrets file not found") { runTask(project.tasks.getByName("parseAndroidSecrets")) }
    }
}
