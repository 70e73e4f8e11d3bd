/*
 * Shows a list of news items as cards and opens a detail screen when a card is tapped. Items
 * arrive through setNewsList, which appends to the backing list, and clearNewsList empties it;
 * both redraw every row. getItemViewType tags each non-null item as NEWS_ITEM, onCreateViewHolder
 * inflates a card holder for that type, and onBindViewHolder fills time, title, description and a
 * Picasso-loaded image. The holder's click handler reads its item from the same list by adapter
 * position at click time, so the list must not change between binding and the click without a
 * refresh.
 */
package com.cyberia.dima.radiomajak.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class NewsRecyclerViewAdapter extends RecyclerView.Adapter {

    private static final int DOWNLOAD_PODCASTS_ITEM = 0;
    private static final int NEWS_ITEM = 1;
    /**
     * Used for resources, shared preferences and starting the detail activity; the holder's click
     * handler relies on it as well.
     */
    Context mContext;
    private List<NewsItem> newsItems = new ArrayList<>();

    public NewsRecyclerViewAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // Only NEWS_ITEM is handled here; getItemViewType returns it for every non-null item.
        switch (viewType) {
            case NEWS_ITEM:
                view = layoutInflater.inflate(R.layout.news_item_recycler_view, parent, false);
                viewHolder = new NewsHolder(view);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The item is fetched before the type switch, so position must lie within newsItems.
        NewsItem componentItem = newsItems.get(position);

        switch (holder.getItemViewType()) {

            case NEWS_ITEM:
                NewsHolder newsHolder = (NewsHolder) holder;

                int textPrimaryColor = mContext.getResources().getColor(R.color.textPrimaryLight);
                int textSubHeadColor = mContext.getResources().getColor(R.color.textSubheadLight);
                int textSecondary = mContext.getResources().getColor(R.color.textSecondaryLight);

                // The theme choice comes from the same preference file and key that
                // EpisodeRecyclerViewAdapter reads, and defaults to light when nothing is stored.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);

                String themeModeFromSP = sharedPreferences.getString("theme_mode_in_sp", "light");

                switch (themeModeFromSP) {
                    case "dark":
                        textPrimaryColor = mContext.getResources().getColor(R.color.textPrimaryDark);
                        textSubHeadColor = mContext.getResources().getColor(R.color.textSubheadDark);
                        textSecondary = mContext.getResources().getColor(R.color.textSecondaryDark);
                    case "light":
                    default:
                        break;
                }

                newsHolder.timeTextView.setText(componentItem.getTime());
                newsHolder.titleTextView.setText(componentItem.getTitle());
                newsHolder.descriptionTextView.setText(componentItem.getDescription());
                // One divider drawable serves both as the placeholder while loading and as the
                // fallback when loading fails, so a failed image keeps the same look as one still
                // loading.
                Picasso.get().load(componentItem.getImageUrl())
                        .placeholder(R.drawable.rectangle_divider_color_background)
                        .error(R.drawable.rectangle_divider_color_background)
                        .into(newsHolder.newsImageView);


                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry falls back to the base class type, which is 0 by default and equals
        // DOWNLOAD_PODCASTS_ITEM.
        NewsItem newsItem = newsItems.get(position);
        if (newsItem != null) {
            return NEWS_ITEM;
        }
        return super.getItemViewType(position);

    }

    @Override
    public int getItemCount() {
        return newsItems.size();
    }

    /**
     * Appends to the current items rather than replacing them; call clearNewsList first to show
     * only a new batch.
     */
    public void setNewsList(Collection<NewsItem> newsList) {

        this.newsItems.addAll(newsList);
        notifyDataSetChanged();
    }

    public void clearNewsList() {
        newsItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Inner, non-static class so it can read newsItems and mContext of the enclosing adapter.
     */
    private class NewsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView newsImageView;
        private TextView titleTextView, descriptionTextView, timeTextView;
        private CardView newsCardView;

        public NewsHolder(View itemView) {
            super(itemView);

            newsImageView = itemView.findViewById(R.id.news_image_view);
            timeTextView = itemView.findViewById(R.id.news_time_textview);
            titleTextView = itemView.findViewById(R.id.news_title_textview);
            descriptionTextView = itemView.findViewById(R.id.news_description_textview);

            newsCardView = itemView.findViewById(R.id.cover_card_view);
            // Only the cover card is wired to this listener, so the id switch in onClick has a
            // single case.
            newsCardView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION appears when the row is being removed or the data changed and has not
            // been laid out yet; the tap is ignored then.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            switch (v.getId()) {
                case R.id.cover_card_view:
                    NewsItem newsItem = newsItems.get(position);

                    // Hands the item to NewsActivity as extras. The date extra joins date and
                    // time, so date "12 мая" and time "10:30" become "12 мая, 10:30". The text
                    // extra is the description prefixed by two tab characters separated by a
                    // space.
                    Intent intent = new Intent(mContext, NewsActivity.class);
                    intent.putExtra("news_id_in_intent", newsItem.getId());
                    intent.putExtra("news_title_in_intent", newsItem.getTitle());
                    intent.putExtra("news_timedate_in_intent", newsItem.getDate() + ", " + newsItem.getTime());
                    intent.putExtra("news_text_in_intent", "\t \t" + newsItem.getDescription());
                    intent.putExtra("news_img_url_in_intent", newsItem.getImageUrl());
                    mContext.startActivity(intent);

            }
        }

    }


}
