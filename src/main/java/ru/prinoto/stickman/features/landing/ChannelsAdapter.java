package ru.prinoto.stickman.features.landing;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The Watch tab's channel list. populateChannels starts loading into the given list, and
 * onChannelsLoaded shows what arrived; neither does anything by default.
 */
public abstract class ChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public void populateChannels(List<Channel> channels) {
    }

    public void onChannelsLoaded(List<Channel> channels) {
    }
}
