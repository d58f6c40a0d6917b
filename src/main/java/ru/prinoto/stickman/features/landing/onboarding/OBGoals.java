/*
 * Onboarding screen that asks the user to pick a goal from four choices. If onboarding is not
 * active it closes at once. Otherwise it registers an activity result launcher, logs a screen
 * event with "screen" set to "goals", and builds each choice from the same index of three parallel
 * arrays. Each choice gets a ChoiceClickListener carrying its index. onStart subscribes to
 * OBPracticeMove's intro task while the screen is still open and onboarding is active.
 */
package ru.prinoto.stickman.features.landing.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lansatro.animation2.R;
import com.lansatro.commons.utils.Analytics;

import io.reactivex.Single;

import onboarding.ChoiceClickListener;
import onboarding.RoundedOutlineProvider;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.BaseActivity;

public class OBGoals extends BaseActivity {
    public ActivityResultLauncher resultLauncher;

    /**
     * The three arrays are parallel: entry i of each belongs to the same choice. The loop in
     * onCreate assumes exactly four entries in each.
     */
    public static final int[] choiceIds = {
            R.id.boarding3_choice_channel,
            R.id.boarding3_choice_fun,
            R.id.boarding3_choice_friends,
            R.id.boarding3_choice_learn
    };

    public static final int[] choiceTexts = {
            R.string.boarding3_choice_channel,
            R.string.boarding3_choice_fun,
            R.string.boarding3_choice_friends,
            R.string.boarding3_choice_learn
    };

    public static final int[] choiceImages = {
            R.drawable.boarding_youtube,
            R.drawable.boarding_simple,
            R.drawable.boarding_friends,
            R.drawable.boarding_learn
    };

    public boolean answered;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ob_goals);

        // This check runs after setContentView, so the layout is already set even when the
        // activity finishes here.
        if (!StickmanApp.instance.onboarding.isActive()) {
            finish();
            return;
        }

        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> finish()
        );

        Analytics.event("onboarding_screen", "screen", "goals");

        for (int i = 0; i < 4; i++) {
            View choice = findViewById(choiceIds[i]);
            final int index = i;
            ImageView image = choice.findViewById(R.id.boarding3_choice_image);
            TextView text = choice.findViewById(R.id.boarding3_choice_text);
            image.setImageResource(choiceImages[i]);
            float radius = getResources().getDimension(R.dimen.boarding_btn_corner_radius);
            // Clipping to the rounded outline gives the choice image rounded corners with the
            // dimension's radius.
            image.setClipToOutline(true);
            image.setOutlineProvider(new RoundedOutlineProvider(radius));
            image.post(image::invalidateOutline);
            text.setText(choiceTexts[i]);
            choice.setOnClickListener(
                    new ChoiceClickListener(index, 0, this));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        // The isFinishing check skips the subscription when onCreate already finished the
        // activity.
        if (!isFinishing() && StickmanApp.instance.onboarding.isActive()) {
            Single introTask = OBPracticeMove.getIntroSingle();
            introTask.subscribe(scene -> { }, e -> ((Throwable) e).printStackTrace());
        }
    }
}
