package lansatro.test_sound

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MergeTestActivity() : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gson needs the TypeToken subclass to keep the List<VoiceLine> element type that erasure
        // would otherwise lose.
        val commandsWithOffsets: List<VoiceLine> = Gson().fromJson(
            "[{\"gender\":\"m\",\"lang\":\"\",\"offsetMs\":0,\"text\":\"\u043e\u044f\u0435\u0431\u0443\u0440 \"},{\"gender\":\"m\",\"lang\":\"\",\"offsetMs\":2500,\"text\":\"que pasa\"},{\"gender\":\"m\",\"lang\":\"en\",\"offsetMs\":6666,\"text\":\"told you\"}]",
            object : TypeToken<List<VoiceLine>>() {}.type
        )
        // associateBy keys each line by its text; when two lines share a text, the later one wins.
        commandsWithOffsets.associateBy { it.text }
    }
}

/**
 * Gson fills these fields by reflection, so a missing JSON key can leave a non-null property
 * holding null.
 */
private data class VoiceLine(
    val gender: String,
    val lang: String,
    val offsetMs: Int,
    val text: String,
)
