package net.bravovio.nativesecrets.example

import com.android.build.api.dsl.KotlinMultiplatformAndroidLibraryTarget
import com.android.build.api.dsl.LibraryExtension
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import net.bravovio.nativesecrets.NativeSecretsExtension
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.ExtensionAware
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

/**
 * Plays Gradle's part for a build script, which Gradle itself cannot run here: builds the sample
 * project in [dir] ("android" or "kmp" by [kind]) with ProjectBuilder, applies the plugins, sets
 * the DSL values that a build script would, then [configure], and evaluates it.
 */
fun sampleProject(dir: File, kind: String, configure: Project.() -> Unit = {}): Project {
    // Reading gradleModules first puts the module directories on java.class.path before
    // ProjectBuilder starts Gradle's module registry.
    gradleModules
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    // Offline keeps dependency resolution from reaching the network.
    project.gradle.startParameter.isOffline = true
    // These are set before any plugin is applied, as a properties file would be.
    project.extensions.extraProperties.set("android.overrideVersionCheck", "true")
    project.extensions.extraProperties.set("kotlin.native.ignoreDisabledTargets", "true")
    when (kind) {
        "android" -> {
            project.plugins.apply("com.android.library")
            project.extensions.getByType(LibraryExtension::class.java).apply {
                namespace = "com.example.secrets"
                compileSdk = 35
            }
        }
        "kmp" -> {
            project.plugins.apply("org.jetbrains.kotlin.multiplatform")
            val kotlin = project.extensions.getByType(KotlinMultiplatformExtension::class.java)
            kotlin.jvm()
            kotlin.iosArm64()
            // The Android target is an extension of the kotlin extension, so it is looked up there
            // rather than on the project.
            project.plugins.apply("com.android.kotlin.multiplatform.library")
            (kotlin as ExtensionAware).extensions.getByType(KotlinMultiplatformAndroidLibraryTarget::class.java).apply {
                namespace = "com.example.secrets"
                compileSdk = 35
                minSdk = 24
            }
        }
        else -> error("unknown sample '$kind': android or kmp")
    }
    project.plugins.apply("net.bravovio.nativesecrets")
    project.extensions.getByType(NativeSecretsExtension::class.java)
        .secretsFile.set(File(dir, "secrets.properties"))
    // configure runs before evaluate, so any DSL or plugin changes it makes are in place when the
    // project evaluates.
    project.configure()
    (project as ProjectInternal).evaluate()
    return project
}

/** Runs [task] after the tasks it depends on, as Gradle would, printing each task and the files it wrote. */
fun runTask(task: Task, done: MutableSet<Task> = mutableSetOf()) {
    // A task runs at most once per done set, even when several tasks depend on it; callers sharing
    // one set share this.
    if (!done.add(task)) return
    task.taskDependencies.getDependencies(task).forEach { runTask(it, done) }
    // Gradle creates each output directory before a task's actions run.
    task.outputs.files.forEach { it.mkdirs() }
    println("> ${task.name}")
    task.actions.forEach { it.execute(task) }
    task.outputs.files.asFileTree.forEach { println("  ${it.relativeTo(task.project.projectDir)}") }
}

/**
 * Gradle's module registry finds its own modules through `java.class.path`; outside a Gradle
 * distribution an empty classpath file for each module in a `<module>/build/resources/main`
 * directory satisfies it.
 */
private val gradleModules by lazy {
    val root = Files.createTempDirectory("gradle-modules").toFile()
    val dirs = listOf("base-services", "core-api", "core", "stdlib-java-extensions", "logging", "dependency-management")
        .map { module ->
            File(root, "$module/build/resources/main").also {
                it.mkdirs()
                File(it, "gradle-$module-classpath.properties").writeText("")
            }
        }
    // Appends to the existing class path so the real jars are still found.
    System.setProperty(
        "java.class.path",
        (listOf(System.getProperty("java.class.path")) + dirs.map { it.path }).joinToString(File.pathSeparator),
    )
}

/** `Sample <android|kmp> <task>...`: runs the tasks on example/<android|kmp>. */
fun main(args: Array<String>) {
    val run = runCatching {
        // args[0] is both the directory name and the kind; a missing argument throws inside
        // runCatching and exits with 1.
        val project = sampleProject(File("example", args[0]).absoluteFile, args[0])
        val done = mutableSetOf<Task>()
        args.drop(1).forEach { runTask(project.tasks.getByName(it), done) }
    }
    run.exceptionOrNull()?.printStackTrace()
    // Gradle leaves a non-daemon thread behind.
    exitProcess(if (run.isSuccess) 0 else 1)
}
