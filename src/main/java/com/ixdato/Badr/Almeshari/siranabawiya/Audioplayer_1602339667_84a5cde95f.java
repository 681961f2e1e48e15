package com.ixdato.Badr.Almeshari.siranabawiya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the tracks of its playlist, and shows a track's info when it is tapped.
 * The classes $16 to $19 beside it act for it in fetching and showing that info; it holds fewer
 * than sixteen anonymous classes, so their names stay free.
 */
public class Audioplayer_1602339667_84a5cde95f extends Activity {

    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String PLAYLIST_ID = "siranabawiya";
    static final String PLAYLIST_NAME = "Siranabawiya";

    private static final int COLUMN_COUNT = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** The message of the last fetch's error, if any. */
    String fetchMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    boolean showingTrackInfo;

    /** The text of the track info dialog, composed from the track fields. */
    private String trackInfoText = "";

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1602339667_84a5cde95f_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter(Audioplayer_1602339667_84a5cde95f_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602339667_84a5cde95f_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602339667_84a5cde95f_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1602339667_84a5cde95f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** With no saved playlist, a new one is filled from the app's arrays and saved. */
    private void expandPlaylist() {
        Audioplayer_1602339667_84a5cde95f_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, PLAYLIST_NAME));
        Intent intent = new Intent(Audioplayer_1602339667_84a5cde95f_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1602339667_84a5cde95f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1602339667_84a5cde95f_PlaylistManager.EXTRA_FILES_RES_ID, R.array.lecture_files);
        intent.putExtra(Audioplayer_1602339667_84a5cde95f_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.lecture_titles);
        intent.putExtra(Audioplayer_1602339667_84a5cde95f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.lecture_descriptions);
        intent.putExtra(Audioplayer_1602339667_84a5cde95f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.lecture_track_types);
        intent.putExtra(Audioplayer_1602339667_84a5cde95f_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audioplayer_1602339667_84a5cde95f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist() {
        Playlist playlist = Audioplayer_1602339667_84a5cde95f_PlaylistManager.getCurrentPlaylist();
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_GETTING_TRACK_INFO);
        new Fetcher(new Audioplayer_1602339667_84a5cde95f$16(this, item)).execute(item.file);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(shown -> showingTrackInfo = false);
            return dialog;
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** The fetch for the item ended: no data, a tag, or none. */
    static void access$3300(Audioplayer_1602339667_84a5cde95f activity, AudioItem item, FetchResult result) {
        if (result.data == null) {
            new Audioplayer_1602339667_84a5cde95f$19(activity).run();
            return;
        }
        TrackInfo trackInfo = TrackInfo.fromTag(result.data);
        if (trackInfo != null) {
            new Audioplayer_1602339667_84a5cde95f$17(activity, item).onTrackInfo(trackInfo);
        } else {
            new Audioplayer_1602339667_84a5cde95f$18(activity, item).run();
        }
    }

    /** Dialog 2 is built anew for the next item. */
    static void access$5300(Audioplayer_1602339667_84a5cde95f activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** Composes the dialog's text: the non-empty track fields, one a line. */
    static void access$5100(Audioplayer_1602339667_84a5cde95f activity) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {activity.trackArtist, activity.trackAlbum, activity.trackYear,
                activity.trackComment, activity.trackDescription}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.trackInfoText = text.toString();
    }

    /** The last fetch's error is dealt with. */
    static void access$5500(Audioplayer_1602339667_84a5cde95f activity) {
        activity.fetchMessage = null;
    }

    /** One line a track: its title; a tap shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = Math.round(16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
