/*
 * Pairs a viseme code with its timestamp; toString prints viseme first, then ts.
 */
package lansatro.test_sound.data

import androidx.annotation.Keep

@Keep
class VisemeBit(val ts: Int, val viseme: Int) {
    override fun toString(): String {
        return "$viseme:$ts";
    }
}
