/*
 * Adapts a Playlist to a RecyclerView: each row inflates the given layout and shows its track's
 * title and description, and the playlist's current index and playerState decide which row carries
 * the mark. Clicks and context-menu requests go to the two listeners with the row's position, and
 * setPlaylist swaps the list and redraws every row.
 */
package com.bramemex.duetnellakharismaferygerry;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: title, description, and on the current row the playing or
 * paused mark. A tap plays the row; a long press opens its context menu, filled by the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onPlaylistItemClick(int index);
    }

    public interface ItemMenuListener {
        void onPlaylistItemMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** The track at a position, or null. */
    public Object getItem(int position) {
        // Delegates to itemAt, so an out-of-range position also gives null.
        return playlist == null ? null : playlist.itemAt(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because any track or the current mark may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass.
        final RecyclerView.ViewHolder holder =
                new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {};
        // The position is read at click time, so it follows rows that have moved. RecyclerView
        // reports NO_POSITION (-1) for a row that has no position, and that value is passed on
        // unchanged.
        holder.itemView.setOnClickListener(v -> clickListener.onPlaylistItemClick(holder.getAdapterPosition()));
        // The menu goes through the window, so its picks reach the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, info) -> menuListener.onPlaylistItemMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This runs only for positions below getItemCount, which is 0 while playlist is null, so
        // playlist and item are both set here.
        AudioItem item = playlist.itemAt(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.row_title)).setText(item.title);
        TextView description = (TextView) row.findViewById(R.id.row_description);
        description.setText(item.description);
        // An empty or null description hides the line and lets the title take its space.
        description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        ImageView mark = (ImageView) row.findViewById(R.id.row_playing);
        // Rows other than the current one get null, so only the current row can show a mark.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            mark.setImageResource(state == AudioService.PlaybackState.Playing
                    ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
            mark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space in the row layout.
            mark.setVisibility(View.INVISIBLE);
        }
    }
}
