/*
 * Turns a map of secret names to values into generated sources: a C++ header and source holding
 * each value as XOR-encoded integers, a JNI bridge, a C bridge, a Kotlin object, a .def file and a
 * CMakeLists.txt. Each generator renders one entry template per key with
 * TemplateEngine.renderEntries and joins the results. It then passes them as ENTRIES into a
 * file-level template and overwrites the target file. All generators read keys from the same map,
 * so entries appear in that map's iteration order in every file.
 */
package net.bravovio.nativesecrets

import java.io.File
import net.bravovio.nativesecrets.Constants.CMAKE_FILE
import net.bravovio.nativesecrets.Constants.CMAKE_VERSION
import net.bravovio.nativesecrets.Constants.CPP_NAMESPACE
import net.bravovio.nativesecrets.Constants.C_BRIDGE_FILE
import net.bravovio.nativesecrets.Constants.C_BRIDGE_HEADER
import net.bravovio.nativesecrets.Constants.INTEROP_PACKAGE
import net.bravovio.nativesecrets.Constants.JNI_BRIDGE_FILE
import net.bravovio.nativesecrets.Constants.KOTLIN_FILENAME
import net.bravovio.nativesecrets.Constants.NATIVE_LIBRARY_NAME

object CodeGenerator {
    /**
     * With the namespace secrets these resolve to secrets.h and secrets.cpp, and the same names
     * are handed to the C++, JNI, C bridge and CMake templates.
     */
    const val HEADER_FILE = "${CPP_NAMESPACE}.h"
    const val CPP_FILE = "${CPP_NAMESPACE}.cpp"

    /**
     * Yields one Int per UTF-16 char by XOR with the key; with key 0xAA, "A" (0x41) becomes 0xEB,
     * and XOR with the same key restores it.
     */
    fun obfuscate(value: String, xorKey: Int): List<Int> =
        value.map { it.code xor xorKey }

    /**
     * Applies the JNI symbol-naming rule that an underscore is written as _1, so api_key becomes
     * api_1key; other characters pass through unchanged.
     */
    fun jniEscape(segment: String): String =
        segment.replace("_", "_1")

    /**
     * Escapes each dot-separated segment, then joins with underscores: com.my_app becomes
     * com_my_1app.
     */
    fun jniEscapedPackage(pkg: String): String =
        pkg.split(".").joinToString("_") { jniEscape(it) }

    /**
     * Uppercase hex with a 0x prefix, so 170 gives 0xAA, unlike the lowercase literals built in
     * generateCppFile.
     */
    private fun xorHex(xorKey: Int): String =
        "0x${xorKey.toString(16).uppercase()}"

    fun generateAndroidCpp(secrets: Map<String, String>, outputDir: File, jniPackage: String, xorKey: Int) {
        // Writes four files into outputDir, which this method does not create, and selects the
        // Android CMake template.
        generateHeaderFile(secrets, outputDir)
        generateCppFile(secrets, outputDir, xorKey)
        generateJniBridgeFile(secrets, outputDir, jniPackage)
        generateCMake(outputDir, isMultiplatform = false)
    }

    fun generateAndroidKotlin(outputDir: File, packageName: String, secrets: Map<String, String>, isActual: Boolean) {
        // Dots become path separators, so com.example.app is written under
        // outputDir/com/example/app.
        val packageDir = File(
            outputDir,
            packageName.replace(".", "/")
        )
        packageDir.mkdirs()

        // When isActual is set, the object and every entry get the actual modifier; otherwise both
        // are plain declarations.
        val modifier = if (isActual) "actual " else ""
        val entries = TemplateEngine.renderEntries(
            entryTemplate = "NativeSecrets.android.kt.entry.tmpl",
            separator = "\n",
            items = secrets.keys.map { key -> mapOf("MODIFIER" to modifier, "KEY" to key) }
        )

        val content = TemplateEngine.render(
            template = "NativeSecrets.android.kt.tmpl",
            variables = mapOf(
                "PACKAGE" to packageName,
                "CLASS_KEYWORD" to if (isActual) "actual object" else "object",
                "OBJECT_NAME" to KOTLIN_FILENAME,
                "LIBRARY_NAME" to NATIVE_LIBRARY_NAME,
                "ENTRIES" to entries
            )
        )

        File(packageDir, "$KOTLIN_FILENAME.kt").writeText(content)
    }

    fun generateHeaderFile(secrets: Map<String, String>, outputDir: File) {
        val entries = TemplateEngine.renderEntries(
            entryTemplate = "secrets.h.entry.tmpl",
            separator = "\n",
            items = secrets.keys.map { key -> mapOf("KEY" to key) }
        )

        val content = TemplateEngine.render(
            template = "secrets.h.tmpl",
            variables = mapOf(
                "HEADER_GUARD" to "${CPP_NAMESPACE.uppercase()}_H",
                "NAMESPACE" to CPP_NAMESPACE,
                "ENTRIES" to entries
            )
        )

        File(outputDir, HEADER_FILE).writeText(content)
    }

    fun generateCppFile(secrets: Map<String, String>, outputDir: File, xorKey: Int) {
        val entries = TemplateEngine.renderEntries(
            entryTemplate = "secrets.cpp.entry.tmpl",
            separator = "\n\n",
            items = secrets.map { (key, value) ->
                mapOf(
                    "KEY" to key,
                    "BYTES" to obfuscate(value, xorKey).joinToString(", ") { "0x${it.toString(16)}" },
                    "XOR_HEX" to xorHex(xorKey)
                )
            }
        )

        val content = TemplateEngine.render(
            template = "secrets.cpp.tmpl",
            variables = mapOf(
                "HEADER_FILE" to HEADER_FILE,
                "NAMESPACE" to CPP_NAMESPACE,
                "ENTRIES" to entries
            )
        )

        File(outputDir, CPP_FILE).writeText(content)
    }

    fun generateJniBridgeFile(secrets: Map<String, String>, outputDir: File, jniPackage: String) {
        val entries = TemplateEngine.renderEntries(
            entryTemplate = "jni_bridge.cpp.entry.tmpl",
            separator = "\n\n",
            items = secrets.keys.map { key ->
                mapOf(
                    "JNI_PACKAGE" to jniPackage,
                    "OBJECT_NAME" to KOTLIN_FILENAME,
                    "JNI_KEY" to jniEscape(key),
                    "NAMESPACE" to CPP_NAMESPACE,
                    "KEY" to key
                )
            }
        )

        val content = TemplateEngine.render(
            template = "jni_bridge.cpp.tmpl",
            variables = mapOf(
                "HEADER_FILE" to HEADER_FILE,
                "ENTRIES" to entries
            )
        )

        File(outputDir, JNI_BRIDGE_FILE).writeText(content)
    }

    fun generateCBridgeFile(secrets: Map<String, String>, outputDir: File) {
        val headerEntries = TemplateEngine.renderEntries(
            entryTemplate = "c_bridge.h.entry.tmpl",
            separator = "\n",
            items = secrets.keys.map { key -> mapOf("KEY" to key) }
        )
        // Writes c_bridge.h first, then c_bridge.cpp, whose template also receives both header
        // names.
        File(outputDir, C_BRIDGE_HEADER).writeText(
            TemplateEngine.render("c_bridge.h.tmpl", mapOf("ENTRIES" to headerEntries))
        )

        val cppEntries = TemplateEngine.renderEntries(
            entryTemplate = "c_bridge.cpp.entry.tmpl",
            separator = "\n\n",
            items = secrets.keys.map { key -> mapOf("KEY" to key, "NAMESPACE" to CPP_NAMESPACE) }
        )
        File(outputDir, C_BRIDGE_FILE).writeText(
            TemplateEngine.render(
                template = "c_bridge.cpp.tmpl",
                variables = mapOf(
                    "C_BRIDGE_HEADER" to C_BRIDGE_HEADER,
                    "HEADER_FILE" to HEADER_FILE,
                    "ENTRIES" to cppEntries
                )
            )
        )
    }

    /**
     * Only the library directory varies per call, and it is made absolute so the .def file does
     * not depend on the working directory.
     */
    fun generateNativeDefFile(defFile: File, libraryDir: File) {
        val content = TemplateEngine.render(
            template = "nativesecrets.def.tmpl",
            variables = mapOf(
                "C_BRIDGE_HEADER" to C_BRIDGE_HEADER,
                "INTEROP_PACKAGE" to INTEROP_PACKAGE,
                "LIBRARY_NAME" to NATIVE_LIBRARY_NAME,
                "LIBRARY_DIR" to libraryDir.absolutePath
            )
        )
        defFile.writeText(content)
    }

    fun generateCMake(outputDir: File, isMultiplatform: Boolean) {
        // Both templates receive the same variables, including C_BRIDGE_FILE even on the Android
        // path.
        val template = if (isMultiplatform) "CMakeLists.multiplatform.tmpl" else "CMakeLists.android.tmpl"
        val content = TemplateEngine.render(
            template = template,
            variables = mapOf(
                "CMAKE_VERSION" to CMAKE_VERSION,
                "LIBRARY_NAME" to NATIVE_LIBRARY_NAME,
                "CPP_FILE" to CPP_FILE,
                "JNI_BRIDGE_FILE" to JNI_BRIDGE_FILE,
                "C_BRIDGE_FILE" to C_BRIDGE_FILE
            )
        )
        File(outputDir, CMAKE_FILE).writeText(content)
    }
}
