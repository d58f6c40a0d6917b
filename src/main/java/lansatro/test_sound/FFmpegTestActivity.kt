/*
 * Builds, in onCreate, an FFmpeg argument string that mixes three MP3 files from the cache
 * directory into one WAV, delaying each input by its own offset.
 */
package lansatro.test_sound

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FFmpegTestActivity(
) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CoroutineScope(Dispatchers.Main).launch {
        }

        val outputPath = File(cacheDir, "output.wav").absolutePath
        // Indexes 0..2 are shifted by one, giving 1.mp3, 2.mp3 and 3.mp3.
        val inputPaths = (0..2).map { File(cacheDir, "${it + 1}.mp3").absolutePath }
        // Mixes the three inputs, each delayed by its own offset
        var command = " -y -i ${inputPaths[0]} "
        command += "-i ${inputPaths[1]} "
        command += "-i ${inputPaths[2]}"
        // adelay takes one value per channel, so 1000|1000 delays both stereo channels of input 1
        // by one second.
        command += """ -filter_complex "[0:a]adelay=0|0[a0]; [1:a]adelay=1000|1000[a1]; [2:a]adelay=3000|3000[a2];  """
        // duration=longest makes the mix last as long as the latest-ending delayed input.
        command += "[a0][a1][a2]amix=inputs=3:duration=longest"
        command += """" $outputPath"""
    }
}
