/*
 * Builds a static library and a cinterop .def file for one Apple Kotlin/Native target from a
 * directory of C++ sources. compile first maps the target name to a Clang triple and SDK, then
 * asks xcrun for that SDK's path. It compiles secrets.cpp and c_bridge.cpp into object files in
 * the output directory, archives them with ar, and writes the .def file next to the library. Every
 * external tool runs through the injected ExecOperations, and the xcrun helper captures a tool's
 * stdout.
 */
package net.bravovio.nativesecrets.tasks

import java.io.ByteArrayOutputStream
import java.io.File
import javax.inject.Inject
import net.bravovio.nativesecrets.CodeGenerator
import net.bravovio.nativesecrets.Constants.DEF_FILE
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations
import org.gradle.work.DisableCachingByDefault

/**
 * Compiles the generated obfuscation C++ into a per-target static library (Apple targets).
 *
 * Cross-compilation is done by pinning the Clang target triple + the Apple SDK sysroot
 * (via `xcrun`).
 */
@DisableCachingByDefault(because = "Compilation involves external xcrun tools")
abstract class CompileNativeSecretsTask : DefaultTask() {
    /**
     * Paths are tracked relative to this directory, so moving the whole project does not by itself
     * make the task out of date.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val cppSourceDir: DirectoryProperty

    /**
     * Only the five names handled in fromKonan are accepted, for example "ios_arm64".
     */
    @get:Input
    abstract val konanTargetName: Property<String>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    @get:Inject
    abstract val execOps: ExecOperations

    @TaskAction
    fun compile() {
        // The target is resolved first, so an unsupported name fails before any directory is
        // created or any tool runs.
        val target = AppleTarget.fromKonan(konanTargetName.get())
        val sources = cppSourceDir.get().asFile
        val out = outputDir.get().asFile
        out.mkdirs()
        // trim removes the trailing newline that xcrun prints; otherwise -isysroot would receive a
        // path ending in a newline.
        val sdkPath = xcrun(target.sdk, "--show-sdk-path").trim()

        // Only these two file names are compiled, and any other .cpp files in cppSourceDir are
        // ignored. Each maps to out/<name>.o, so "c_bridge.cpp" becomes "c_bridge.o", and the
        // resulting list is what ar archives.
        val objects = listOf("secrets.cpp", "c_bridge.cpp").map { source ->
            val objectFile = File(out, source.removeSuffix(".cpp") + ".o")
            execOps.exec {
                // The source directory is passed with -I so its headers resolve. A non-zero exit
                // from clang++ fails the task, because exec does not ignore exit values by
                // default.
                commandLine(
                    "xcrun", "--sdk", target.sdk, "clang++",
                    "-target", target.triple,
                    "-isysroot", sdkPath,
                    "-I", sources.absolutePath,
                    "-std=c++17", "-fPIC", "-O2", "-c",
                    File(sources, source).absolutePath,
                    "-o", objectFile.absolutePath
                )
            }
            objectFile
        }

        val library = File(out, "libnativesecrets.a")
        // ar rcs adds members to an existing archive rather than rebuilding it, so deleting first
        // keeps stale objects from an earlier run out of the library.
        library.delete()
        execOps.exec {
            commandLine(listOf("xcrun", "--sdk", target.sdk, "ar", "rcs", library.absolutePath) + objects.map { it.absolutePath })
        }

        // Emit the cinterop .def file alongside the library.
        CodeGenerator.generateNativeDefFile(File(out, DEF_FILE), out)
    }

    /** Runs `xcrun` and returns its stdout (used for the SDK sysroot path). */
    private fun xcrun(sdk: String, vararg args: String): String {
        // Output is buffered in memory and decoded with the platform default charset.
        val stdout = ByteArrayOutputStream()
        execOps.exec {
            commandLine(listOf("xcrun", "--sdk", sdk) + args)
            standardOutput = stdout
        }
        return stdout.toString()
    }

    /** Clang target triple + Apple SDK matching a Kotlin/Native target name. */
    private data class AppleTarget(val triple: String, val sdk: String) {
        companion object {
            /**
             * Simulator targets pair a "-simulator" triple with the iphonesimulator SDK. Any other
             * name, such as "linux_x64", throws IllegalArgumentException.
             */
            fun fromKonan(konanTargetName: String): AppleTarget = when (konanTargetName) {
                "macos_x64"            -> AppleTarget("x86_64-apple-macos11.0", "macosx")
                "macos_arm64"          -> AppleTarget("arm64-apple-macos11.0", "macosx")
                "ios_arm64"            -> AppleTarget("arm64-apple-ios13.0", "iphoneos")
                "ios_simulator_arm64"  -> AppleTarget("arm64-apple-ios13.0-simulator", "iphonesimulator")
                "ios_x64"              -> AppleTarget("x86_64-apple-ios13.0-simulator", "iphonesimulator")
                else -> throw IllegalArgumentException(
                    "NativeSecrets: unsupported native target '$konanTargetName' — only iOS and macOS Apple targets are compiled."
                )
            }
        }
    }
}
