/*
 * Activity whose onCreate only runs the base setup and then launches an empty coroutine on the
 * main dispatcher.
 */
package lansatro.test_sound

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TestDatastoreActivity() : AppCompatActivity() {



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        CoroutineScope(Dispatchers.Main).launch {  }
    }

}
