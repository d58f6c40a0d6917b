/*
 * Holds a collection of timestamped viseme bits, starting as an empty list.
 */
package lansatro.test_sound.data

import androidx.annotation.Keep

@Keep
class Viseme {
    var bits: Collection<VisemeBit> = ArrayList ()
}
