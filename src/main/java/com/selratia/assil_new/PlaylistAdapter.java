/*
 * Binds each track of the current playlist to a row inflated from the given layout, showing its
 * title, its description only when there is one, and a now-playing view only on the cursor's row.
 * Taps and long presses on a row report the row's adapter position to the two listeners.
 * setPlaylist swaps the list and redraws every row.
 */
package com.selratia.assil_new;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title, description, and whether it is the current
 * track), in the row layout a screen gives. A tap is an item click; a long press opens the row's
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in any position.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A null playlist reads as empty: no item here and a count of 0 below.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // RecyclerView only binds positions below getItemCount, so playlist is non-null and the
        // position is valid here.
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // An empty or null description hides its view, leaving the title alone in the row.
        row.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // Because the cursor is -1 when there is none, no row shows the marker then.
        row.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);
    }

    class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View nowPlaying;

        Row(View view) {
            super(view);
            // The row layout must hold views with the ids text1, text2 and icon.
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
            nowPlaying = view.findViewById(android.R.id.icon);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing,
            // and that value is passed on as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The menu is handed over, together with the row's position, for the listener to fill.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
