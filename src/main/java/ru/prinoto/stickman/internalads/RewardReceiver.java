/*
 * Broadcast receiver that reads the "reward" string extra and only checks it: a missing or empty
 * value makes checkArgument throw, and otherwise the value is not used.
 */
package ru.prinoto.stickman.internalads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.inject.internal.Preconditions;

public class RewardReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String reward = intent.getStringExtra("reward");

        Preconditions.checkArgument(!TextUtils.isEmpty(reward));
    }
}
