package com.ixdato.Badr.Almeshari.siranabawiya;

final class Audioplayer_1602339667_84a5cde95f$17
    implements
        TrackInfoListener
{
    final Audioplayer_1602339667_84a5cde95f outer;

    final AudioItem item;

    Audioplayer_1602339667_84a5cde95f$17(Audioplayer_1602339667_84a5cde95f activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year as empty strings rather than null.
        outer.removeDialog(3);
        Audioplayer_1602339667_84a5cde95f.access$5300(outer);
        outer.trackTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The comment is always cleared, whether or not track info was found.
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1602339667_84a5cde95f.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1602339667_84a5cde95f.access$5500(outer);
        outer.showDialog(2);
    }
}
