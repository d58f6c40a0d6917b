/*
 * Lists promotional channels from the Firebase Realtime Database node "promo_channels" in a
 * RecyclerView. populateChannels signs in anonymously and then fills the list passed in by the
 * caller. Until data arrives that list holds one empty Channel, which getItemViewType shows as a
 * progress bar. When data arrives the list is refilled in random order and a ChannelsLoaded event
 * is posted on the default EventBus. The adapter's own list changes only when onChannelsLoaded is
 * called. Each channel row shows a banner loaded with Glide that opens the channel's yt link, and
 * a flag image from assets.
 */
package ru.prinoto.stickman.remotedb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bugsnag.android.Bugsnag;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lansatro.animation2.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.features.landing.Channel;
import ru.prinoto.stickman.features.landing.ChannelsAdapter;

public class FirebaseChannelsAdapter extends ChannelsAdapter {

    private static final String TAG = "FirebaseChannelsAdapter";

    private List<Channel> mChannels = new LinkedList<>();
    private Activity mHostActivity;
    private RecyclerView mHostRecycleView;


    public FirebaseChannelsAdapter(FragmentActivity activity, RecyclerView recyclerView) {
        mHostActivity = activity;
        mHostRecycleView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 0 is a channel row. Any other value gets a progress bar as wide as the list.
        if (viewType == 0) {
            View v = LayoutInflater.from(mHostActivity).inflate(R.layout.channels_list, null);
            return new ChannelViewHolder(v);
        } else {
            ProgressBar progressBar = new ProgressBar(mHostActivity);
            progressBar.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ProgressViewHolder(progressBar);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows have nothing to bind.
        if (getItemViewType(position) == 1) return;
        ChannelViewHolder h = (ChannelViewHolder) holder;
        final Channel c = mChannels.get(position);
        Glide
                .with(mHostActivity)
                .load(c.thumb)
                .into(h.mBanner);

        // The banner width is taken from the RecyclerView's width at bind time.
        h.mBanner.setLayoutParams(new FrameLayout.LayoutParams(mHostRecycleView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        h.mBanner.setOnClickListener(v -> mHostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(c.yt))));

        String flagCode = c.country;
        // The flag comes from assets/flags/<country>.png. Any failure to open or decode it hides
        // the flag, and the row is still shown.
        // get input stream
        try (InputStream ims = mHostActivity.getAssets().open("flags/"+flagCode+".png")) {

            // decode as Bitmap
            Bitmap bm = BitmapFactory.decodeStream(ims);

            h.mFlag.setVisibility(View.VISIBLE);
            h.mFlag.setImageBitmap(bm);
        }
        catch(Exception ex) {
            h.mFlag.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A Channel whose name is null or empty, such as the placeholder, counts as a progress row
        // (type 1).
        return TextUtils.isEmpty(mChannels.get(position).name) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    @Override
    public void onChannelsLoaded(List<Channel> channels) {
        // Replaces the whole list and makes the RecyclerView visible, then asks for a full rebind.
        mChannels.clear();
        mChannels.addAll(channels);
        mHostRecycleView.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
    }

    @Override
    public void populateChannels(List<Channel> channels) {
        try {
            // If sign-in fails, the error is only logged and the caller's list is left alone.
            // Exceptions thrown while starting the call are also sent to Bugsnag.
            FirebaseAuth.getInstance()
                    .signInAnonymously()
                    .addOnSuccessListener(authResult -> {
                        Log.d(TAG, "signInAnonymously:SUCCESS");
                        doLoadChannels(channels);
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "signInAnonymously:FAILURE", e));
        } catch (Exception e) {
            e.printStackTrace();
            Bugsnag.notify(e);
        }
    }

    /**
     * The method is static and touches only the list it is given, never mChannels. The owner of
     * that list learns of changes through the ChannelsLoaded event.
     */
    private static void doLoadChannels(final List<Channel> channels) {
        DatabaseReference mGroupsReference = FirebaseDatabase.getInstance().getReference()
                .child("promo_channels");
        mGroupsReference.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Removes the placeholder. Each child snapshot is then turned into a
                        // Channel and appended.
                        channels.clear();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            Channel a = child.getValue(Channel.class);
                            channels.add(a);
                            Log.e(TAG, "Got " + a.name);
                        }

                        // The order is random each time the data loads.
                        Collections.shuffle(channels);

                        EventBus.getDefault().post(new ChannelsLoaded());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On cancellation the error is only logged, so the list keeps its single
                        // empty placeholder.
                        Log.e(TAG, "onCancelled", databaseError.toException());
                    }
                });
        // These lines run right after the listener is registered, so the list shows one progress
        // row until onDataChange replaces it.
        channels.clear();
        channels.add(new Channel());
    }

    /**
     * Carries no data. Subscribers read the list they passed to populateChannels.
     */
    public static class ChannelsLoaded {
        public ChannelsLoaded() {
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar mProgress;

        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class ChannelViewHolder extends RecyclerView.ViewHolder {

        private ImageView mBanner;
        private ImageView mFlag;

        ChannelViewHolder(View itemView) {
            super(itemView);
            mBanner = (ImageView) itemView.findViewById(R.id.channels_banner);
            mFlag = (ImageView) itemView.findViewById(R.id.channels_flag);
        }
    }
}
