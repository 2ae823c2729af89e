/*
 * Shows a Playlist as RecyclerView rows, each with the track title. Only the row at the playlist's
 * current index also gets a Playing or Paused label, taken from its playbackState. Row taps and
 * long-press menus go to the two listeners with the holder's adapter position, which is read when
 * the event happens rather than when the row is bound. updatePlaylist swaps the whole list and
 * redraws every row; the playlist is the adapter's only changing state.
 */
package com.dranelix.LaguSlankMp3Offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title, and for the current track the play state. A tap
 * reports the row to the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; the count is then 0 and getItemAt returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void updatePlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItemAt(int position)
    {
        return (playlist != null) ? playlist.getItemAt(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or before a layout pass, and that value reaches the listener unchanged.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Setting the listener makes the row long-clickable; a long press then opens the menu in
        // the activity's window, whose onContextItemSelected receives the choice.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItemAt(position);
        holder.titleView.setText((item != null) ? item.title : "");
        // 0 means no label: any state other than Playing or Paused, such as Preparing or Stopped,
        // leaves the text empty.
        int stateText = 0;
        // playlist is not null-checked here because binding only happens for positions below
        // getItemCount, which is above zero only when there is a playlist.
        if (position == playlist.getCurrentIndex())
        {
            switch (playlist.playbackState)
            {
            case Playing:
                stateText = R.string.audio_row_playing;
                break;
            case Paused:
                stateText = R.string.audio_row_paused;
                break;
            default:
                break;
            }
        }
        // The text is cleared explicitly because a recycled holder may still show the label of the
        // row it last displayed.
        if (stateText != 0)
            holder.stateView.setText(stateText);
        else
            holder.stateView.setText("");
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView titleView;
        final TextView stateView;

        ViewHolder(View row)
        {
            super(row);
            titleView = (TextView)row.findViewById(R.id.audio_item_title);
            stateView = (TextView)row.findViewById(R.id.audio_item_state);
        }
    }
}
