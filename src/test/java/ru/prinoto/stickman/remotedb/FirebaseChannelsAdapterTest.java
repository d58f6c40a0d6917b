/*
 * Builds the channel adapter on a bare activity with a hidden list, asks it to fill a list the
 * test owns, then pumps the main looper so posted callbacks run before checking that nothing was
 * loaded. A subscriber on the default EventBus counts load events during the call and is
 * unregistered in the finally block, so the shared bus holds no reference after the test even if
 * the call throws.
 */
package ru.prinoto.stickman.remotedb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.prinoto.stickman.features.landing.Channel;

/** The Watch tab's promo channels from Firebase: with no server, sign-in fails and nothing loads. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseChannelsAdapterTest {

    @Test
    public void channelsStayEmptyWhenSignInFails() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        // The list starts GONE, so the final visibility check shows the adapter never revealed it.
        list.setVisibility(View.GONE);
        FirebaseChannelsAdapter adapter = new FirebaseChannelsAdapter(host, list);
        List<Channel> channels = new ArrayList<>();
        LoadWatcher watcher = new LoadWatcher();
        EventBus.getDefault().register(watcher);
        try {
            adapter.populateChannels(channels);
            // The main looper is paused, so work posted to the main thread only runs here; the log
            // check at the end depends on this.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(watcher);
        }

        assertTrue(channels.isEmpty());
        assertEquals(0, watcher.loaded);
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.GONE, list.getVisibility());
        // get(0) throws if the adapter logged nothing under its tag, so this also proves sign-in
        // was attempted.
        assertEquals("signInAnonymously:FAILURE", ShadowLog.getLogsForTag("FirebaseChannelsAdapter").get(0).msg);
    }

    /**
     * Counts each ChannelsLoaded event delivered while registered; any nonzero count means the
     * adapter announced a load.
     */
    public static class LoadWatcher {
        int loaded;

        @Subscribe
        public void onLoaded(FirebaseChannelsAdapter.ChannelsLoaded event) {
            loaded++;
        }
    }
}
