/*
 * Shows one Compose screen backed by a MainViewModel: a title, a text field, a two-option radio
 * picker and a result row. The field and picker read viewModel.uiState and disable themselves
 * while it is Loading. The result row follows viewModel.downloadState instead, so two separate
 * states drive different parts of the screen. Pressing Download calls extractSound, and the row
 * then swaps between the button, a spinner, a message and a toast as downloadState changes.
 */
package lansatro.test_sound

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setContent, so every composable below can read it.
     */
    lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A new view model and repository are built on every onCreate, so nothing held in them
        // outlives a recreated activity.
        viewModel = MainViewModel(MainRepository())

        this.setContent(
            content = {
                renderScreen()
            }
        )
    }


    @Composable
    fun renderScreen() {

        Column(
            modifier = Modifier
                .padding(6.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {

            Text(
                text = "LELELE",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.h5,
            )

            // The typed text lives only in this remembered state; nothing on this screen passes it
            // to the view model.
            var textState = remember { mutableStateOf("") }
            TextField(
                value = textState.value,
                onValueChange = {
                    textState.value = it
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                enabled = viewModel.uiState.value !is UiState.Loading,
                label = { Text("Text") },
                singleLine = true,
            )

            // pickMale gets the not-Loading flag and only enables or disables both radio buttons;
            // it does not choose which one is selected.
            this@MainActivity.renderGenderPicker(
                pickMale = viewModel.uiState.value !is UiState.Loading
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {

                // collectAsState turns downloadState into Compose state, so this Row recomposes
                // whenever a new value is emitted.
                val uiState by this@MainActivity.viewModel.downloadState.collectAsState()

                // Every branch except Loading shows the Download button, so a new extraction
                // cannot be started while one is running.
                when (uiState) {
                    is UiState.Idle -> {
                        this@MainActivity.renderDownloadButton()
                    }
                    is UiState.Loading -> {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(28.dp),
                        )
                    }
                    is UiState.Success<*> -> {
                        this@MainActivity.renderDownloadButton()
                        // The type argument is erased at runtime, so this cast checks only that
                        // the state is a Success.
                        uiState as UiState.Success<String>
                        this@MainActivity.renderMessage(
                            message = "ok"
                        )
                        this@MainActivity.renderActionButton()
                    }
                    is UiState.Error -> {

                        val context = LocalContext.current

                        // Starts as true each time the Error branch enters composition, because
                        // remember is scoped to this branch.
                        var play by remember { mutableStateOf(true) }

                        // Keyed on play: the first run shows the toast and sets play to false,
                        // which relaunches the effect with false, so the toast appears once per
                        // entry into Error rather than on every recomposition.
                        LaunchedEffect(play) {
                            if (play) {
                                Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show()
                                play = false
                            }
                        }

                        this@MainActivity.renderDownloadButton()

                        this@MainActivity.renderMessage(
                            message = (uiState as UiState.Error).message
                        )
                    }
                }
            }
        }
    }


    @Composable
    fun renderDownloadButton() {

        Button(
            onClick = { viewModel.extractSound() },
            content = { Text("Download") }
        )

    }


    @Composable
    fun renderGenderPicker(
        pickMale: Boolean,
    ) {
        // Index 0 selects Male and 1 selects Female; the choice is held only inside this
        // composable and is reset if it leaves composition.
        var checkedState by remember { mutableStateOf(value = 0) }


        Row(
            modifier = Modifier
                .padding(all = 16.dp)
            , verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = checkedState == 0,
                onClick = { checkedState = 0 },
                enabled = pickMale,
                colors = RadioButtonDefaults.colors(
                    selectedColor = Color.Red,
                ),
                )
            Text(
                text = "Male",
                modifier = Modifier.padding(start = 14.dp, top = 8.dp),
                style = MaterialTheme.typography.body1,
            )

            Spacer(
                modifier = Modifier.width(16.dp),
            )

            RadioButton(
                selected = checkedState == 1,
                onClick = { checkedState = 1 },
                enabled = pickMale,
                colors = RadioButtonDefaults.colors(
                    selectedColor = Color.Red,
                ),
            )

            Text(
                text = "Female",
                modifier = Modifier.padding(start = 14.dp, top = 8.dp),
                style = MaterialTheme.typography.body1,
            )
        }

    }



    @Composable
    fun renderMessage(
        message: String,
    ) {


        Box(
            contentAlignment = Alignment.Center,
        ) {

            // wrapContentHeight before fillMaxHeight centers the text vertically within the full
            // height the Row gives it.
            Text(
                text = message,
                modifier = Modifier
                    .padding(all = 10.dp)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .fillMaxHeight(),
                color = Color.LightGray,
                textAlign = TextAlign.Center,
            )


        }
    }


    @Composable
    fun renderActionButton(

    ) {

        var textState by remember { mutableStateOf(value = true) }

        Button(
            onClick = {
                      textState = !textState
            },
            content = {
                Text(text = "Change",)
            },
        )

    }


}
