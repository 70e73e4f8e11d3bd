/*
 * Binds podcast entries to cards in the podcast grid and opens the player when a card is tapped.
 * Items are held as the PodcastsRecyclerViewItem base type; getItemViewType gives PodcastItem
 * entries their own type, and onCreateViewHolder and onBindViewHolder switch on that type to
 * inflate and fill the card. The list changes only through setPodcastsList, which appends, and
 * clearPodcastsList, each followed by a full redraw.
 */
package com.cyberia.dima.radiomajak.podcasts;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PodcastsRecyclerViewAdapter extends RecyclerView.Adapter {

    private static final int PODCAST_ITEM = 1;
    private static final int DOWNLOAD_PODCASTS_ITEM = 0;

    private List<PodcastsRecyclerViewItem> podcastsRecyclerViewItems = new ArrayList<>();
    /**
     * Context passed in by the fragment, used to start the player activity from a card tap.
     */
    Context mContext;

    public PodcastsRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Only the PODCAST_ITEM type inflates a layout, the card for one podcast.
        switch (viewType) {
            case PODCAST_ITEM:
                View view = inflater.inflate(R.layout.podcast_item_recycler_view, parent, false);
                holder = new PodcastHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PodcastsRecyclerViewItem podcastsRecyclerViewItem = podcastsRecyclerViewItems.get(position);

        switch (holder.getItemViewType()) {
            case PODCAST_ITEM:
                PodcastHolder podcastHolder = (PodcastHolder) holder;
                // The cast holds because this branch runs only for holders whose type
                // getItemViewType derived from a PodcastItem.
                PodcastItem podcastItem = (PodcastItem) podcastsRecyclerViewItem;
                podcastHolder.titleTextView.setText(podcastItem.getTitle());
                podcastHolder.countTextView.setText(podcastItem.getCountStr());


                // Picasso loads the small cover asynchronously; the same neutral drawable shows
                // while loading and on failure, so a recycled card does not keep showing the
                // previous cover.
                Picasso.get()
                        .load(podcastItem.getSmallCover())
                        .placeholder(R.drawable.rectangle_divider_color_background)
                        .error(R.drawable.rectangle_divider_color_background)
                        .into(podcastHolder.coverImageView);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        if (podcastsRecyclerViewItems.get(position) instanceof PodcastItem) {
            return PODCAST_ITEM;
        }
        // Entries that are not PodcastItem fall back to the default type, 0.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return podcastsRecyclerViewItems.size();
    }

    public void setPodcastsList(Collection<PodcastItem> list) {
        // Appends rather than replaces; callers call clearPodcastsList first to swap lists.
        podcastsRecyclerViewItems.addAll(list);
        notifyDataSetChanged();
    }

    public void clearPodcastsList() {
        podcastsRecyclerViewItems.clear();
        notifyDataSetChanged();
    }


    private class PodcastHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleTextView, countTextView;
        private ImageView coverImageView;

        public PodcastHolder(View v) {
            super(v);
            titleTextView = v.findViewById(R.id.podcast_title_in_recyclerview_item);
            countTextView = v.findViewById(R.id.podcast_count_in_recyclerview_item);

            CardView cv = v.findViewById(R.id.podcast_card_view_in_recyclerview_item);
            coverImageView = v.findViewById(R.id.podcast_cover_in_recyclerview_item);

            // Only the card listens, so the id switch in onClick sees just the card id.
            cv.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is NO_POSITION while the item is being removed or the list redrawn, and
            // the tap is then ignored.
            int position = getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                switch (v.getId()) {
                    case R.id.podcast_card_view_in_recyclerview_item:
                        PodcastItem podcastItem = (PodcastItem) podcastsRecyclerViewItems.get(position);
                        Intent podcastItemIntent = new Intent(mContext, PlayerActivity.class);
                        podcastItemIntent.putExtra("intent_podcast_id", podcastItem.getID());
                        // Autoplay false opens the player on the chosen podcast without starting
                        // playback.
                        podcastItemIntent.putExtra("intent_podcast_autoplay", false);
                        mContext.startActivity(podcastItemIntent);
                        break;

                }
            }
        }
    }}
