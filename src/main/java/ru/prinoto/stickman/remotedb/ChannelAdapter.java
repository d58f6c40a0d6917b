/*
 * Shows promo channels read from the Firebase Realtime Database in a RecyclerView. Construction
 * starts an anonymous sign-in. On success, doLoadChannels puts one nameless placeholder in the
 * list and requests a single read of "promo_channels". The result replaces the placeholder, is
 * shuffled and triggers a redraw. Rows with a name show a banner that opens the channel on
 * YouTube, plus an optional flag image from assets. Nameless rows show a spinner. Sign-in and read
 * failures are only logged, and the list stays as it was.
 */
package ru.prinoto.stickman.remotedb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.lansatro.animation2.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChannelAdapter";

    /**
     * Our channels actually
     */
    private List<Channel> mChannels = new LinkedList<>();
    private RecyclerView mHostRecycleView;

    private Activity mHostActivity;


    /**
     * The host fields are assigned after populateChannels starts. The listeners that use them fire
     * later, when the sign-in Task completes.
     */
    public ChannelAdapter(FragmentActivity activity, RecyclerView hostRV) {
        try {
            populateChannels();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mHostActivity = activity;
        mHostRecycleView = hostRV;
    }

    private void doLoadChannels() {
        // A single-value listener reads the node once and does not follow later changes.
        FirebaseDatabase .getInstance().getReference().child("promo_channels").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The list becomes visible only once data has arrived.
                mHostRecycleView.setVisibility(View.VISIBLE);
                mChannels.clear();
                for (DataSnapshot c : dataSnapshot.getChildren()) {
                    Channel ch = c.getValue(Channel.class);
                    mChannels.add(ch);
                    Log.e(TAG, "Got " + ch.name);
                }

                // The order is shuffled on every load, so channels appear in a different order
                // each time.
                Collections.shuffle(mChannels);
                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "onCancelled", databaseError.toException());
            }
        });
        // a nameless channel shows as a progress placeholder until data arrives
        mChannels.clear();
        // This runs right after the listener is registered, before the read returns. The clear()
        // in onDataChange later removes this placeholder.
        mChannels.add(new Channel());
        notifyDataSetChanged();
    }

    private void populateChannels() {
        // Sign in anonymously before reading the channels.
        FirebaseAuth.getInstance().signInAnonymously()
                .addOnSuccessListener(authResult -> {
                    Log.d(TAG, "signInAnonymously:SUCCESS");
                    doLoadChannels();
                })
                .addOnFailureListener(exception -> {
                    Log.e(TAG, "signInAnonymously:FAILURE", exception);
                });
    }


    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is a named channel and type 1 is a null or empty name. That is how the
        // placeholder added in doLoadChannels is told apart from real rows.
        if (!TextUtils.isEmpty(mChannels.get(position).name)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder iholder, int position) {
        int type = getItemViewType(position);

        if (type == 1) {
            // progress placeholder
            return;
        }


        ChannelViewHolder holder = (ChannelViewHolder) iholder;

        final Channel ch = mChannels.get(position);
        // The Glide request is tied to the host activity's lifecycle.
        Glide.with(mHostActivity).load(ch.thumb).into(holder.mBanner);
        // The banner takes the RecyclerView's current width and wraps its height.
        holder.mBanner.setLayoutParams(new FrameLayout.LayoutParams(mHostRecycleView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.mBanner.setOnClickListener(view -> {
            // The captured ch supplies its yt value as the channel path of the URL.
            mHostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + ch.yt)));
        });


        String country = ch.country;
        // The flag file is named after the country, so "ru" opens "flags/ru.png" and a null
        // country opens "flags/null.png". Any failure to open or decode the file hides the flag
        // instead of failing the bind.
        try (InputStream flagStream = mHostActivity.getAssets().open("flags/" + country + ".png")) {
            Bitmap flag = BitmapFactory.decodeStream(flagStream);
            holder.mFlag.setVisibility(View.VISIBLE);
            holder.mFlag.setImageBitmap(flag);
        } catch (Exception e) {
            holder.mFlag.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Inflating with a null parent means the layout params of the XML root are not
            // applied.
            return new ChannelViewHolder(LayoutInflater.from(mHostActivity).inflate(R.layout.channels_list, null));
        } else {
            // The spinner is built in code, spanning the full width and wrapping its height.
            ProgressBar pb = new ProgressBar(mHostActivity);
            pb.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ProgressViewHolder(pb);
        }
    }

    /**
     * Holder for the placeholder row, whose item view is the ProgressBar itself.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar mProgress;

        public ProgressViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private static class ChannelViewHolder extends RecyclerView.ViewHolder {

        private ImageView mFlag;
        private ImageView mBanner;

        ChannelViewHolder(View v) {
            super(v);

            mBanner = (ImageView) v.findViewById(R.id.channels_banner);
            mFlag = (ImageView) v.findViewById(R.id.channels_flag);
        }
    }


    /**
     * Firebase fills these public fields by name through the no-argument constructor and ignores
     * unknown keys. A default Channel has a null name, which marks it as the placeholder.
     */
    @IgnoreExtraProperties
    private static class Channel {

        public Long id;
        public String name;
        public String country;
        public String thumb;
        public String yt;


        public Channel() {
        }

        public Channel(Long id, String name, String country, String thumb, String yt) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.thumb = thumb;
            this.yt = yt;
        }

    }


}
