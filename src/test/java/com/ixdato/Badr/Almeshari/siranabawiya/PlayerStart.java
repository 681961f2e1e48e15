package com.ixdato.Badr.Almeshari.siranabawiya;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start, which the default test run leaves out: Robolectric, the host, launches the
 * player screen and hands each PlaylistManager it starts its intent. -Dplaylist=FILE first puts
 * FILE in the app's files as the saved playlist, as a device would hold it; -Dtrack=N taps the Nth
 * track. It prints the listed titles, then the dialog's text or the toast that the tap brought.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void start() throws Exception {
        String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            Files.copy(Paths.get(playlist), Host.app().getFileStreamPath(Audioplayer_1602339667_84a5cde95f.PLAYLIST_FILENAME).toPath());
        }
        Audioplayer_1602339667_84a5cde95f activity = Robolectric.buildActivity(Audioplayer_1602339667_84a5cde95f.class).setup().get();
        Host.drain();

        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            System.out.println((i + 1) + ". " + ((TextView) holder.itemView).getText());
        }

        String track = System.getProperty("track", "");
        if (!track.isEmpty()) {
            int position = Integer.parseInt(track) - 1;
            list.scrollToPosition(position);
            Host.idle();
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            Host.await(() -> shadowOf(activity).getDialogById(3) == null);
            AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
            if (activity.showingTrackInfo && dialog != null) {
                System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
            } else {
                System.out.println(ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
