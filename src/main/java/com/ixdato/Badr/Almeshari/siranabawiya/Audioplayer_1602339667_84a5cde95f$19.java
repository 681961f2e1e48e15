package com.ixdato.Badr.Almeshari.siranabawiya;

import android.widget.Toast;

final class Audioplayer_1602339667_84a5cde95f$19
    implements
        Runnable
{
    final Audioplayer_1602339667_84a5cde95f outer;

    Audioplayer_1602339667_84a5cde95f$19(Audioplayer_1602339667_84a5cde95f activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast instead of the track info dialog.
        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
             .show();
    }
}
