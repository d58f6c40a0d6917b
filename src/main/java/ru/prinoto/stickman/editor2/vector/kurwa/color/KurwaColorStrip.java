/*
 * Shows a vertical list of colors through a ColorAdapter inside a RecyclerView that fills the
 * frame. While attached it listens on the EventBus: ColorChangeEvent moves the highlighted current
 * color, SceneColorsEvent and setSceneColors reload the list, and ColorPickEvent both saves new
 * colors and selects them. A picked color that the adapter is not yet showing is kept in the
 * default SharedPreferences string set "custom_colors".
 */
package ru.prinoto.stickman.editor2.vector.kurwa.color;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.prinoto.stickman.editor2.events.ColorEvent;
import ru.prinoto.stickman.editor2.events.NewColorEvent;
import ru.prinoto.stickman.editor2.events.PaletteEvent;

import adapters.ColorAdapter;

import com.lansatro.animation2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import picker.SceneColorsEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;

public class KurwaColorStrip extends FrameLayout {

    public final int stripWidth;
    public final ColorAdapter adapter = new ColorAdapter(this);
    public final SharedPreferences preferences;

    /**
     * Starts as opaque black until an event sets it.
     */
    public int currentColor = 0xFF000000;

    /**
     * Replaced whole by setSceneColors instead of being changed in place.
     */
    public ArrayList colors = new ArrayList<>();

    public KurwaColorStrip(final Context context, AttributeSet attrs) {
        super(context, attrs);


        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Two thirds of the dimension, rounded down by integer division; e.g. 90 px gives 60 px.
        stripWidth = getResources().getDimensionPixelSize(R.dimen.kurwa_shape_tools_width) * 2 / 3;

        RecyclerView recyclerView = new RecyclerView(getContext());

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // -1 is MATCH_PARENT in both directions.
        addView(recyclerView, new LayoutParams(-1, -1));

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PaletteEvent event) {
        this.currentColor = event.color;
        // Only the highlight changes here, so the adapter is redrawn without a reload.
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SceneColorsEvent event) {
        ColorAdapter.reload(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NewColorEvent event) {
        // A value of 0 (fully transparent black) is ignored entirely.
        if (event.color == 0) {
            return;
        }
        if (!adapter.displayedColors.contains(event.color)) {
            Set<String> def = new HashSet<>();
            // The stored set is copied before adding, because the set returned by getStringSet
            // must not be changed in place.
            Set<String> newColors = new HashSet<>(preferences.getStringSet("custom_colors", def));
            // Saved as a decimal string of the signed int; e.g. 0xFFFF0000 is stored as "-65536".
            newColors.add(event.color + "");
            preferences.edit().putStringSet("custom_colors", newColors).commit();
        }

        currentColor = event.color;
        ColorAdapter.reload(adapter);
        // The new current color is broadcast after the list has reloaded.
        EventBus.getDefault().post(new ColorEvent(currentColor));

    }

    public void setSceneColors(List<Integer> sceneColors) {
        colors = new ArrayList<>(sceneColors);
        ColorAdapter.reload(adapter);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with the unregister in onDetachedFromWindow, so events reach the
        // strip only while it is on screen.
        EventBus.getDefault().register(this);
        ColorAdapter.reload(adapter);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }
}
