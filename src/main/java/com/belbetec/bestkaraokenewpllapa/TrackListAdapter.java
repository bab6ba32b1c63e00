/*
 * Shows a Playlist in a RecyclerView as one row per track, each inflated from the layout id given
 * to the constructor. onBindViewHolder fills a row's title and description from the track, and
 * shows the row's marker only at the playlist's current index. Taps and long-press context menus
 * reach the two listeners as adapter positions. setPlaylist swaps the data and rebinds the rows,
 * and with no playlist the list is empty.
 */
package com.belbetec.bestkaraokenewpllapa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a playlist: title, description and a marker on the current track.
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title, description;
        final View marker;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            marker = itemView.findViewById(R.id.row_marker);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row even when the same playlist is passed again, which also refreshes the
     * current-track marker.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at creation, because one
                // holder is bound to different positions over time. NO_POSITION (-1) means the
                // holder is not bound, so the click is dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    clickListener.onTrackClick(position);
            }
        });
        // a long press opens the track's context menu
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Unlike clicks, NO_POSITION is passed on here unchecked, so the menu listener
                // must handle -1.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // There is no null check, so this relies on a playlist being set whenever getItemCount
        // gave a count above zero.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the marker's space, so every row has the same layout
        // whether or not it is current.
        holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
