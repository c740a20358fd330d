/*
 * Exposes the Android compile task's output directory as a Kotlin property reference.
 */
package net.bravovio.nativesecrets

import net.bravovio.nativesecrets.tasks.CompileAndroidNativeSecretsTask

internal val CompileAndroidOutputDir = CompileAndroidNativeSecretsTask::outputDir
