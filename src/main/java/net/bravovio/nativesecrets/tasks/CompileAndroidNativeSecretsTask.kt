/*
 * Builds a native C++ library for Android once for each requested ABI, using the CMake and Ninja
 * that ship in the Android SDK and the NDK's toolchain file. compile first finds the tools and
 * fails early if any is missing. It then deletes output folders for ABIs that are no longer
 * requested. For each remaining ABI it runs a configure step and then a build step in that ABI's
 * own folder under the task's temporary directory, and the libraries land in outputDir/<abi>.
 */
package net.bravovio.nativesecrets.tasks

import java.io.File
import java.io.FileFilter

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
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
 * Compile the NativeSecrets C++ library for Android using the SDK's CMake + Ninja,
 * producing one output directory per requested ABI under [outputDir].
 *
 * CMake is driven directly with `-G Ninja` and `-DCMAKE_MAKE_PROGRAM` pinned to the Ninja
 * found next to the selected CMake.
 */
@DisableCachingByDefault(because = "Compilation involves external SDK/NDK tools")
abstract class CompileAndroidNativeSecretsTask : DefaultTask() {

  @get:InputDirectory
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val cppSourceDir: DirectoryProperty

  @get:InputDirectory
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val ndkDir: DirectoryProperty

  @get:InputDirectory
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val sdkDir: DirectoryProperty

  @get:Input
  abstract val minSdk: Property<Int>

  @get:Input
  abstract val abis: ListProperty<String>

  @get:OutputDirectory
  abstract val outputDir: DirectoryProperty

  @get:Inject
  abstract val execOps: ExecOperations

  @TaskAction
  fun compile() {
    val isWindows = System.getProperty("os.name").lowercase().contains("windows")
    val exeSuffix = if (isWindows) ".exe" else ""
    val cmakeBin = pickCmakeBin(sdkDir.get().asFile, isWindows)
    val cmake = File(cmakeBin, "cmake$exeSuffix")
    val ninja = File(cmakeBin, "ninja$exeSuffix")
    val toolchain = File(ndkDir.get().asFile, "build/cmake/android.toolchain.cmake")
    check(cmake.isFile) { "cmake not found at ${cmake.absolutePath}" }
    check(ninja.isFile) { "ninja not found at ${ninja.absolutePath}" }
    check(toolchain.isFile) { "android.toolchain.cmake not found at ${toolchain.absolutePath}" }

    val src = cppSourceDir.get().asFile
    val outDir = outputDir.get().asFile
    val minSdkLevel = minSdk.get()
    val targetAbis = abis.get()

    // outDir is created before listFiles, so on a first run the listing returns an empty array
    // rather than null; loose files in outDir are kept.
    outDir.mkdirs()

    // Clean stale per-ABI directories that are no longer in the abis set.
    outDir.listFiles(FileFilter { it.isDirectory && it.name !in targetAbis })
      ?.forEach { it.deleteRecursively() }

    for (abi in targetAbis) {
      // Each ABI gets a separate CMake build tree, so the ABIs never share cache settings.
      val workDir = File(temporaryDir, abi).apply { mkdirs() }
      val abiOut = File(outDir, abi).apply { mkdirs() }
      // Configure step. For example, ABI arm64-v8a with minSdk 21 passes android-21 to the
      // toolchain, and shared libraries are written into outputDir/arm64-v8a.
      execOps.exec {
        workingDir = workDir
        commandLine(
          cmake.absolutePath,
          "-G", "Ninja",
          "-DCMAKE_MAKE_PROGRAM=${ninja.absolutePath}",
          "-DCMAKE_TOOLCHAIN_FILE=${toolchain.absolutePath}",
          "-DANDROID_ABI=$abi",
          "-DANDROID_PLATFORM=android-$minSdkLevel",
          "-DCMAKE_LIBRARY_OUTPUT_DIRECTORY=${abiOut.absolutePath}",
          "-DCMAKE_BUILD_TYPE=Release",
          src.absolutePath,
        )
      }
      // The build reuses the workDir that the configure step filled in, so it must run second. A
      // nonzero exit from either exec fails the task.
      execOps.exec {
        workingDir = workDir
        commandLine(cmake.absolutePath, "--build", ".")
      }
    }
  }

  /**
   * Sorts the cmake/<version> folders by name, highest first, and returns the first bin that holds
   * the cmake executable. Names compare as strings, so 3.22.1 comes before 3.10.2. A missing cmake
   * folder makes listFiles return null, which raises an error.
   */
  private fun pickCmakeBin(sdkRoot: File, isWindows: Boolean): File {
    val cmakeRoot = File(sdkRoot, "cmake")
    val installs = cmakeRoot.listFiles(FileFilter { it.isDirectory })?.sortedByDescending { it.name }
      ?: error("no cmake install under ${cmakeRoot.absolutePath}")
    for (install in installs) {
      val bin = File(install, "bin")
      val exeName = if (isWindows) "cmake.exe" else "cmake"
      if (File(bin, exeName).isFile) return bin
    }
    error("no usable cmake bin under ${cmakeRoot.absolutePath}")
  }
}
