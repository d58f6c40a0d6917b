package onboarding;

import android.content.Intent;
import android.view.View;

import com.lansatro.commons.utils.Analytics;

import ru.prinoto.stickman.features.landing.onboarding.OBGoals;
import ru.prinoto.stickman.features.landing.onboarding.OBPracticeMove;

/**
 * Click on one of the onboarding choices. Action 0 is a goal on the goals screen: the goal is
 * recorded and the onboarding goes on to the practice, whose result comes back to the screen.
 */
public class ChoiceClickListener implements View.OnClickListener {

    private static final String[] GOALS = {"channel", "fun", "friends", "learn"};

    private final int mIndex;
    private final int mAction;
    private final OBGoals mScreen;

    public ChoiceClickListener(int index, int action, OBGoals screen) {
        mIndex = index;
        mAction = action;
        mScreen = screen;
    }

    @Override
    public void onClick(View v) {
        if (mAction != 0 || mScreen.answered) {
            return;
        }
        // One answer per screen: a second tap while the practice starts is ignored.
        mScreen.answered = true;
        Analytics.event("onboarding_goal", "goal", GOALS[mIndex]);
        mScreen.resultLauncher.launch(new Intent(mScreen, OBPracticeMove.class));
    }
}
