/*
 * Binds a Playlist to RecyclerView rows made from one caller-given layout, which must hold
 * row_title, row_description and row_state text views. The adapter keeps no copy: counts and items
 * are read live from the playlist, and setPlaylist swaps it and rebinds every row. Clicks and long
 * presses go out by adapter position to the two listeners given to the constructor.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a page's playlist: title, description and, on the current row, the player state.
 * A click plays the row; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is used because the rows and the current index of the new playlist can all
        // differ from the old one.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. Listeners are
        // attached once here rather than on each bind, so recycling a row never stacks listeners.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time, so it follows moves and inserts made
                // since the bind; it can be RecyclerView.NO_POSITION while the row is being
                // removed.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding happens only for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
        // The state text is reset for every row, so a recycled view never keeps the symbol of a
        // row that used to be current. Player states other than Playing, Paused and Preparing show
        // nothing.
        String state = "";
        if (current) {
            switch (playlist.playerState) {
                case Playing:
                    state = "\u25B6";
                    break;
                case Paused:
                    state = "\u275A\u275A";
                    break;
                case Preparing:
                    state = "\u2026";
                    break;
                default:
                    break;
            }
        }
        ((TextView) holder.itemView.findViewById(R.id.row_state)).setText(state);
        // The activated state lets selectors in the row layout highlight the current track.
        holder.itemView.setActivated(current);
    }
}
