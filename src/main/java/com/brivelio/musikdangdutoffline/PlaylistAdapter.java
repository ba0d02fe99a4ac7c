/*
 * Binds the AudioItems of a Playlist to rows inflated from a layout resource given by the caller.
 * Each RowHolder finds its title, description and state views once and registers itself for taps
 * and context-menu creation. It turns the view events into adapter positions before passing them
 * to the two listeners. The playlist can be swapped with setPlaylist; while it is null the list
 * shows no rows. The state icon marks only the row at the playlist's current index, chosen from
 * playerState.
 */
package com.brivelio.musikdangdutoffline;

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
 * The rows of a playlist screen. A tap goes to OnItemClickListener; a long press builds the context
 * menu through OnContextMenuListener, and the choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row; RowHolder never passes NO_POSITION.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds items to the menu for the row at the given adapter position; the position is already
     * checked against NO_POSITION.
     */
    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Null means an empty list: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * notifyDataSetChanged rebinds every row, since positions and the playing index may both
     * differ in the new playlist.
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row layout params from it.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItem(position);
        row.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        row.description.setText(description);
        // A null or empty description hides the view, so a recycled row never shows the text of an
        // earlier item.
        row.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // Zero clears the image, so rows other than the current one lose any icon left from
        // recycling.
        int icon = 0;
        // Example: current index 3 with playerState Paused gives row 3 the pause icon; Preparing
        // and Playing both give the play icon, and any other state gives none.
        if (playlist.getCurrentIndex() == position) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        row.state.setImageResource(icon);
    }

    private class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION occurs while the row is being removed or the data has just changed; the
            // tap is then dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // With no valid position the menu gets no items from the listener.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
