package boarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lansatro.animation2.R;

import ru.prinoto.stickman.features.landing.onboarding.OBPickItem;

/**
 * Shown over the pick screen's scene once the sword is in the dinosaur's hand: says what happened
 * and offers to try the drag again.
 */
public class MenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ob_pick_menu, container, false);
        v.findViewById(R.id.boarding2_again).setOnClickListener(new ClickHandler((OBPickItem) requireActivity(), 3));
        return v;
    }
}
