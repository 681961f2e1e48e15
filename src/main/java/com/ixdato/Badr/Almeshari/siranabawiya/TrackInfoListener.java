package com.ixdato.Badr.Almeshari.siranabawiya;

/** Hears the track info found for an item. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
