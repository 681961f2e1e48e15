/*
 * The player screen lists the tracks of one playlist and, on a tap, shows that track's tag info in
 * a dialog. onCreate registers a local broadcast receiver and starts the playlist manager's load.
 * A NOT_LOADED reply starts an expand from the app's resource arrays; a LOADED or EXPANDED reply
 * copies the manager's current playlist into the list. A tap shows a progress dialog and starts a
 * Fetcher, whose result comes back through TrackFetchListener to onTrackFetched, which picks one
 * of three displays that write the activity's track fields, compose the text and show the track
 * info dialog.
 */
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the tracks of its playlist, and shows a track's info when it is tapped.
 * TrackFetchListener fetches that info; TrackInfoDisplay, UntaggedTrackDisplay and
 * FetchFailureDisplay show what the fetch found.
 */
public class Audioplayer_1602339667_84a5cde95f extends Activity {

    /**
     * The same name goes to the load request and to the expand request that saves, so the saved
     * playlist is the file the next load asks for.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String PLAYLIST_ID = "siranabawiya";
    static final String PLAYLIST_NAME = "Siranabawiya";

    private static final int COLUMN_COUNT = 1;
    /**
     * Ids for the managed dialogs of showDialog and onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** The message of the last fetch's error, if any. */
    String fetchMessage;
    /**
     * The title becomes the dialog's title and the rest are joined into trackInfoText; each
     * display sets every one of them before the dialog is built.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /**
     * True from when a display shows the track info dialog until that dialog is dismissed.
     */
    boolean showingTrackInfo;

    /** The text of the track info dialog, composed from the track fields. */
    private String trackInfoText = "";

    /**
     * Backs the adapter; showPlaylist replaces its contents and then notifies the adapter.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Of the three actions the filter admits, only NOT_LOADED expands; LOADED and EXPANDED
            // both show the current playlist.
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

        // The receiver is registered before the load is started, so a reply sent soon after is not
        // missed; CATEGORY_DEFAULT in the filter lets broadcasts that carry that category match.
        IntentFilter filter = new IntentFilter(Audioplayer_1602339667_84a5cde95f_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602339667_84a5cde95f_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602339667_84a5cde95f_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1602339667_84a5cde95f_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops playlist replies from reaching an activity that is being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** With no saved playlist, a new one is filled from the app's arrays and saved. */
    private void expandPlaylist() {
        // An empty playlist with this id and name becomes current before the expand request, which
        // names the four resource arrays of files, titles, descriptions and track types.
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
        // A null current playlist leaves the list empty rather than keeping the old tracks.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog stays up until a display removes it; Fetcher reads the last bytes of
        // the track's URL off the main thread and calls the listener back on it.
        showDialog(DIALOG_GETTING_TRACK_INFO);
        new Fetcher(new TrackFetchListener(this, item)).execute(item.file);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The title and message are read only when the dialog is created, and showDialog
            // reuses a created dialog for the same id, so each display calls removeTrackInfoDialog
            // before the dialog is shown again.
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
        // Any other id falls through to Activity, which gives no dialog.
        return super.onCreateDialog(id);
    }

    /** The fetch for the item ended: no data, a tag, or none. */
    static void onTrackFetched(Audioplayer_1602339667_84a5cde95f activity, AudioItem item, FetchResult result) {
        // Fetcher gives null data after an I/O error or an HTTP status of 400 or more; empty but
        // non-null data still goes to TrackInfo.fromTag.
        if (result.data == null) {
            new FetchFailureDisplay(activity).run();
            return;
        }
        // A null from fromTag is taken as a track without a tag.
        TrackInfo trackInfo = TrackInfo.fromTag(result.data);
        if (trackInfo != null) {
            new TrackInfoDisplay(activity, item).onTrackInfo(trackInfo);
        } else {
            new UntaggedTrackDisplay(activity, item).run();
        }
    }

    /** The track info dialog is built anew for the next item. */
    static void removeTrackInfoDialog(Audioplayer_1602339667_84a5cde95f activity) {
        // After removal, the next showDialog calls onCreateDialog again, so the dialog picks up
        // the current fields.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** Composes the dialog's text: the non-empty track fields, one a line. */
    static void composeTrackInfoText(Audioplayer_1602339667_84a5cde95f activity) {
        // With artist A, album empty, year 1999, comment empty and description D, the text is A,
        // 1999 and D on three lines; the title is left out because it is the dialog's title.
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {activity.trackArtist, activity.trackAlbum, activity.trackYear,
                activity.trackComment, activity.trackDescription}) {
            if (field != null && field.length() > 0) {
                // The newline goes only between fields, so the text never starts or ends with one.
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.trackInfoText = text.toString();
    }

    /** The last fetch's error is dealt with. */
    static void clearFetchMessage(Audioplayer_1602339667_84a5cde95f activity) {
        activity.fetchMessage = null;
    }

    /** One line a track: its title; a tap shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Converts 16 dp to pixels: at density 2.0 the padding is 32 px, at 0.75 it is 12 px.
            int padding = Math.round(16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is made.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The click listener is set on every bind because views are reused across positions;
            // the lambda holds the item bound here.
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Fetch listener tied to one activity and one item. Every result is passed on together with the
     * item this listener was created for.
     */
    static final class TrackFetchListener
        implements
            Fetcher.FetchListener
    {
        final Audioplayer_1602339667_84a5cde95f outer;

        final AudioItem item;

        TrackFetchListener(Audioplayer_1602339667_84a5cde95f activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onResult(FetchResult result)
        {
            // The item captured at tap time is passed on, so a slow result is still paired with
            // the track that was tapped.
            Audioplayer_1602339667_84a5cde95f
                .onTrackFetched(outer, item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // keep the message only for status codes -3 and -1
            if ((code == -3) || (code == -1 ))
            {
                // Codes -1 and -3 are Fetcher's I/O and HTTP error codes; ordinary statuses such
                // as 200 or 206 leave fetchMessage as it was, and the message stays until a track
                // info dialog is shown.
                outer
                    .fetchMessage = message;
            }
        }
    }

    /**
     * Shows the dialog for a track whose tag was read, taking artist, album and year from the tag
     * and the description from the playlist item.
     */
    static final class TrackInfoDisplay
        implements
            TrackInfoListener
    {
        final Audioplayer_1602339667_84a5cde95f outer;

        final AudioItem item;

        TrackInfoDisplay(Audioplayer_1602339667_84a5cde95f activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog is removed before the track info dialog is shown. A null trackInfo
            // leaves artist, album and year as empty strings rather than null.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audioplayer_1602339667_84a5cde95f.removeTrackInfoDialog(outer);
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
            // Composing comes after every field is set and before showDialog, since onCreateDialog
            // reads trackInfoText and trackTitle.
            Audioplayer_1602339667_84a5cde95f.composeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            // The fetch error is cleared only after the info is ready to show.
            Audioplayer_1602339667_84a5cde95f.clearFetchMessage(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when bytes were fetched but fromTag found no tag in them.
     */
    static final class UntaggedTrackDisplay
        implements
            Runnable
    {
        final Audioplayer_1602339667_84a5cde95f outer;

        final AudioItem item;

        UntaggedTrackDisplay(Audioplayer_1602339667_84a5cde95f activity, AudioItem audioItem)
        {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            // Fallback without track info: only the item's title and description are shown, and every
            // other field is blanked before the track info dialog opens.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audioplayer_1602339667_84a5cde95f.removeTrackInfoDialog(outer);
            Audioplayer_1602339667_84a5cde95f.clearFetchMessage(outer);
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackComment = "";
            outer.trackDescription = item.description;
            // With artist, album, year and comment blank, the composed text is just the
            // description, or empty if the description is null or empty.
            Audioplayer_1602339667_84a5cde95f.composeTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when the fetch gave no data; the track fields are left as they were, and fetchMessage
     * keeps the error Fetcher reported before the result.
     */
    static final class FetchFailureDisplay
        implements
            Runnable
    {
        final Audioplayer_1602339667_84a5cde95f outer;

        FetchFailureDisplay(Audioplayer_1602339667_84a5cde95f activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            // Removes the progress dialog and shows a long toast instead of the track info dialog.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                 .show();
        }
    }
}
