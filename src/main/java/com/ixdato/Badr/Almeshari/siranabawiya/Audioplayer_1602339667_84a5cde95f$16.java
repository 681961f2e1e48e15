package com.ixdato.Badr.Almeshari.siranabawiya;

/**
 * Fetch listener tied to one activity and one item. Every result is passed on together with the
 * item this listener was created for.
 */
final class Audioplayer_1602339667_84a5cde95f$16
    implements
        Fetcher.FetchListener
{
    final Audioplayer_1602339667_84a5cde95f outer;

    final AudioItem item;

    Audioplayer_1602339667_84a5cde95f$16(Audioplayer_1602339667_84a5cde95f activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        Audioplayer_1602339667_84a5cde95f
            .access$3300(outer, item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // keep the message only for status codes -3 and -1
        if ((code == -3) || (code == -1 ))
        {
            outer
                .fetchMessage = message;
        }
    }
}
