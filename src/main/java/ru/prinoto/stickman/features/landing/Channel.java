package ru.prinoto.stickman.features.landing;

/**
 * A promo channel of the Watch tab. Field names match the keys under promo_channels; a channel
 * without a name stands for a row still loading.
 */
public class Channel {

    public Long id;
    public String name;
    public String country;
    public String thumb;
    public String yt;

    public Channel() {
    }
}
