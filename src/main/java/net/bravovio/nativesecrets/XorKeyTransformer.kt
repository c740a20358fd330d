package net.bravovio.nativesecrets

import org.gradle.api.Transformer

/**
 * Turns the extension's UByte key into the Int key that the parse tasks take, always in 0..255.
 */
internal object XorKeyTransformer : Transformer<Int, UByte> {
    override fun transform(key: UByte): Int {
        // UByte.toInt never sign-extends: 0xFF gives 255, not -1.
        return key.toInt()
    }
}
