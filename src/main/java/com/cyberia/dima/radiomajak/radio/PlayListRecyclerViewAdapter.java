/*
 * Adapter that shows playlist songs as rows with a cover, two text lines and a time, and copies a
 * song to the clipboard when its row is tapped. The activity replaces its contents by calling
 * clearSongList and then setSongList. On a tap, the row's holder reads songItems at its adapter
 * position. It then shows a Snackbar whose action starts a web search for the copied text.
 */
package com.cyberia.dima.radiomajak.radio;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.R;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PlayListRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Owned by the adapter and changed only through setSongList and clearSongList, both of which
     * notify the RecyclerView.
     */
    private List<SongItem> songItems = new ArrayList<>();

    private static final int DOWNLOAD_PODCASTS_ITEM = 0;
    private static final int SONG_ITEM = 1;
    Context mContext;

    public PlayListRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder viewHolder;

        if (viewType == SONG_ITEM) {
            // Passing false leaves attaching the row to RecyclerView, which adds it itself.
            View v = layoutInflater.inflate(R.layout.song_item_recycler_view, parent, false);
            viewHolder = new SongItemHolder(v);
        } else return null;

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SongItem songItem = songItems.get(position);

        if (holder instanceof SongItemHolder) {
            SongItemHolder songItemHolder = (SongItemHolder) holder;

            songItemHolder.subTitleTextView.setText(songItem.getTitle());
            songItemHolder.titleTextView.setText(songItem.getSubTitle());
            songItemHolder.timeTextView.setText(songItem.getSongTime());

            // Picasso loads the cover asynchronously into the recycled ImageView. The divider
            // rectangle shows while loading and when the link fails to load.
            Picasso.get().load(songItem.getCoverLink())
                    .placeholder(R.drawable.rectangle_divider_color_background)
                    .error(R.drawable.rectangle_divider_color_background)
                    .into(songItemHolder.coverImageView);
        }

    }

    /**
     * Every non-null entry maps to SONG_ITEM, the type onCreateViewHolder inflates.
     */
    @Override
    public int getItemViewType(int position) {
        SongItem song = songItems.get(position);
        if (song != null) return SONG_ITEM;
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return songItems.size();
    }


    /**
     * Holds one row's views. The click listener sits on the inner LinearLayout rather than the
     * whole item, which is why onClick checks the view id.
     */
    private class SongItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleTextView;
        private TextView subTitleTextView;
        private TextView timeTextView;
        private ImageView coverImageView;
        private LinearLayout songLL;

        public SongItemHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.play_list_item_song_title);
            subTitleTextView = itemView.findViewById(R.id.play_list_item_song_subtitle);
            timeTextView = itemView.findViewById(R.id.play_list_item_song_time);
            coverImageView = itemView.findViewById(R.id.play_list_item_song_cover);

            songLL = itemView.findViewById(R.id.play_list_item_song_LL);
            songLL.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is returned while a row is being removed or before a pending adapter
            // update is laid out; the lookup is skipped then.
            int position = getAdapterPosition();

            //определяем на какой лайаут нажал пользователь
            if (position != RecyclerView.NO_POSITION)
                if (view.getId() == R.id.play_list_item_song_LL) {
                    SongItem songItem = songItems.get(position);
                    // Example: title "A" and subtitle "B" give "A - B", which is both the copied
                    // text and the later search query.
                    String song = songItem.getTitle() + " - " + songItem.getSubTitle();
                    //добавляем название в буфер обмена
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip label is left empty; only the text is used when pasting.
                    ClipData clip = ClipData.newPlainText("", song);
                    clipboard.setPrimaryClip(clip);

                    // The Find action starts a web search for the copied text, if an app can
                    // handle ACTION_WEB_SEARCH.
                    Snackbar.make(songLL, song + " - скопировано", Snackbar.LENGTH_LONG).setAction("Найти", new View.OnClickListener() {
                        @Override
                        public void onClick(View searchView) {
                            Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
                            search.putExtra(SearchManager.QUERY, song);
                            try {
                                mContext.startActivity(search);
                            } catch (ActivityNotFoundException e) {
                                // No app searches the web; the song is still on the clipboard.
                            }

                        }
                    }).show();
                }
        }
    }

    /**
     * Appends rather than replaces: with 3 songs shown, passing 5 more gives 8 rows, so callers
     * clear first. notifyDataSetChanged redraws every row.
     */
    public void setSongList(Collection<SongItem> songList) {
        songItems.addAll(songList);
        notifyDataSetChanged();
    }

    public void clearSongList() {
        songItems.clear();
        notifyDataSetChanged();
    }


}
