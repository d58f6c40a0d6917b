/*
 * Pairs text with gender and language (default "en") and builds an identifier from them.
 */
package lansatro.test_sound.net

import androidx.annotation.Keep

import java.security.MessageDigest

@Keep
data class TextLine(val text: String, val gender: String, val lang: String = "en") {
    // Lower-case hex MD5 of the UTF-8 bytes of the input.
    private fun hash(input: String) =
        MessageDigest.getInstance("MD5")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") {
                "%02x".format(it)
            }

    /**
     * Identical text, gender and lang always yield the same id, shaped as 32 hex characters then
     * "_f_en" for gender "f" and lang "en".
     */
    fun id() = hash(text) + "_" + gender + "_" + lang
}
