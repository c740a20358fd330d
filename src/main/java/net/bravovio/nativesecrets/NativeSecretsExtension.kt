package net.bravovio.nativesecrets

import javax.inject.Inject
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

abstract class NativeSecretsExtension @Inject constructor(objects: ObjectFactory) {
    /**
     * Path to the properties file containing secrets.
     */
    val secretsFile: RegularFileProperty = objects.fileProperty()

    /**
     * The package name for the generated Kotlin object.
     */
    val packageName: Property<String> = objects.property(String::class.java)

    /**
     * The XOR key used to obfuscate strings in C++.
     */
    val xorKey: Property<UByte> = objects.property(UByte::class.java)
        .convention(0xAA.toUByte()) // Default XOR key
}
