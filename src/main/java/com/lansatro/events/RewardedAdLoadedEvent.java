package com.lansatro.events;

/**
 * Posted when a rewarded video has loaded and can be shown; the type alone is the signal.
 */
public class RewardedAdLoadedEvent {
}
