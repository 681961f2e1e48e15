package com.ixdato.Badr.Almeshari.siranabawiya;

final class Audioplayer_1602339667_84a5cde95f$18
    implements
        Runnable
{
    final Audioplayer_1602339667_84a5cde95f outer;

    final AudioItem item;

    Audioplayer_1602339667_84a5cde95f$18(Audioplayer_1602339667_84a5cde95f activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback without track info: only the item's title and description are shown, and every
        // other field is blanked before dialog 2 opens.
        outer.removeDialog(3);
        Audioplayer_1602339667_84a5cde95f.access$5300(outer);
        Audioplayer_1602339667_84a5cde95f.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1602339667_84a5cde95f.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
