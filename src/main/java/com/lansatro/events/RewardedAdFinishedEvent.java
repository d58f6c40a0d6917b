package com.lansatro.events;

/**
 * Posted after a rewarded video was watched to the end; carries the reward amount.
 */
public class RewardedAdFinishedEvent {
    public final int amount;

    public RewardedAdFinishedEvent(int amount) {
        this.amount = amount;
    }
}
