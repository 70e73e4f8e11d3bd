/*
 * Binds podcasts to list rows showing the cover, title, episode count with type, a favourite icon
 * and a new-episode badge. The adapter keeps its own row list, filled by the fragment through
 * clearPodcastsList followed by setPodcastsList. A tap on a row opens PlayerActivity with the
 * podcast's fields as extras. A tap on the heart toggles the podcast in the favourites JSON array
 * in SharedPreferences, the same array the fragment's SortTask reads to put favourites first.
 */
package com.cyberia.dima.radiomajak.podcasts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw RecyclerView.Adapter, so binding checks and casts the holder itself.
 */
public class PodcastListRecyclerViewAdapter extends RecyclerView.Adapter {
    private static final int PODCAST_ITEM = 1;
    /**
     * The adapter's own row list. Rows are added and removed here without changing App's lists.
     */
    private final List<PodcastItem> podcastItems = new ArrayList<>();
    /**
     * Used to start PlayerActivity and to open the shared preferences, so it must be able to start
     * activities.
     */
    private final Context mContext;

    public PodcastListRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // (1) создаем View из файла ресурса макета
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.podcast_list_item_recycler_view, parent, false);
        // (2) создаем экземпляр класса PodcastHolder, к которому при создании
        // передаем считанное представление(это и будет наш список)
        return new PodcastHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final PodcastItem podcastItem = podcastItems.get(position);
        Log.d("Freeze", "onBindViewHolder" + podcastItem.getTitle());
        if (holder instanceof PodcastHolder) {
            PodcastHolder podcastHolder = (PodcastHolder) holder;

            Picasso.get()
                    .load(podcastItem.getSmallCover())
                    .placeholder(R.drawable.rectangle_divider_color_background)
                    .error(R.drawable.rectangle_divider_color_background)
                    .into(podcastHolder.coverImageView);

            podcastHolder.titleTextView.setText(podcastItem.getTitle());

            // With no episode count, as for podcasts loaded from the backup, only the type is
            // shown.
            if (podcastItem.getCountInt() > 0)
                podcastHolder.subTitleTextView.setText(
                        podcastItem.getCountStr() + " • " +
                                podcastItem.getHumanreadableType());
            else podcastHolder.subTitleTextView
                    .setText(podcastItem.getHumanreadableType());

            // Both the icon and its accessibility text follow the favourite flag. The text is the
            // title with "#" removed.
            if (podcastItem.isFavourite()) {
                podcastHolder.favImageView.setImageResource(R.drawable.round_favorite_24);
                podcastHolder.favImageView.setContentDescription
                        ("Удалить из избранного " + podcastItem.getTitle().replace("#", ""));
            } else {
                podcastHolder.favImageView.setImageResource(R.drawable.round_favorite_border_24);
                podcastHolder.favImageView.setContentDescription
                        ("Добавить в избранное " + podcastItem.getTitle().replace("#", ""));
            }
            // Zero or a negative difference from SortTask hides the badge.
            if (podcastItem.getNewEpisodesCount() > 0) {
                podcastHolder.newEpisodesCount.setText("+" + podcastItem.getNewEpisodesCount());
                podcastHolder.newEpisodesCount.setVisibility(View.VISIBLE);
            } else {
                podcastHolder.newEpisodesCount.setVisibility(View.GONE);
            }
            // The top spacer shows only on the first row and the bottom spacer only on the last.
            // With a single row, position 0 matches first, so only the top spacer shows.
            if (position == 0) {
                podcastHolder.topView.setVisibility(View.VISIBLE);
                podcastHolder.bottomView.setVisibility(View.GONE);
            } else if (position == podcastItems.size() - 1) {
                podcastHolder.topView.setVisibility(View.GONE);
                podcastHolder.bottomView.setVisibility(View.VISIBLE);
            } else {
                podcastHolder.topView.setVisibility(View.GONE);
                podcastHolder.bottomView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row added through setPodcastsList gives PODCAST_ITEM here, and onCreateViewHolder
        // builds the same holder for any type.
        if (podcastItems.get(position) != null) {
            return PODCAST_ITEM;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return podcastItems.size();
    }

    /**
     * Appends to the current rows rather than replacing them, so callers clear the list first to
     * avoid duplicate rows.
     */
    public void setPodcastsList(Collection<PodcastItem> podcastItems) {
        this.podcastItems.addAll(podcastItems);
        notifyDataSetChanged();
    }

    public void clearPodcastsList() {
        this.podcastItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The inner class shares the outer adapter's row list and context, so a click can change the
     * list and send notifications.
     */
    private class PodcastHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleTextView;
        private final TextView subTitleTextView;
        private final TextView newEpisodesCount;
        private final ImageView coverImageView;
        private final ImageView favImageView;
        private final View topView;
        private final View bottomView;

        public PodcastHolder(View view) {
            super(view);
            topView = view.findViewById(R.id.podcast_list_recycler_item_top_view);
            bottomView = view.findViewById(R.id.podcast_list_recycler_item_bottom_view);
            titleTextView = view.findViewById(R.id.podcast_list_recycler_item_title_textview);
            subTitleTextView = view.findViewById(R.id.podcast_list_recycler_item_sub_title_textview);
            newEpisodesCount = view.findViewById(R.id.podcast_list_recycler_item_new_episodes_count_title_textview);
            favImageView = view.findViewById(R.id.podcast_list_recycler_item_favourite_imageview);
            coverImageView = view.findViewById(R.id.podcast_list_recycler_item_cover_imageview);
            LinearLayout linearLayout = view.findViewById(R.id.podcast_list_recycler_item_LL);
            // The heart and the row body share one listener, which tells them apart by view id.
            favImageView.setOnClickListener(this);
            linearLayout.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // NO_POSITION comes while the row is being removed or rebound, and the click is then
            // ignored.
            int position = getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                final PodcastItem podcastItem = podcastItems.get(position);
                switch (view.getId()) {
                    case R.id.podcast_list_recycler_item_LL:
                        Intent playerIntent = new Intent(mContext, PlayerActivity.class);
                        playerIntent.putExtra("intent_podcast_id", podcastItem.getID());
                        playerIntent.putExtra("intent_podcast_type", podcastItem.getType());
                        playerIntent.putExtra("intent_podcast_title", podcastItem.getTitle());
                        playerIntent.putExtra("intent_podcast_anons", podcastItem.getAnons());
                        playerIntent.putExtra("intent_podcast_in_air", podcastItem.isInAir());
                        playerIntent.putExtra("intent_podcast_count", podcastItem.getCountInt());
                        playerIntent.putExtra("intent_podcast_count_str", podcastItem.getCountStr());
                        playerIntent.putExtra("intent_podcast_large_cover", podcastItem.getLargeCover());
                        playerIntent.putExtra("intent_podcast_small_cover", podcastItem.getSmallCover());
                        mContext.startActivity(playerIntent);
                        break;
                    case R.id.podcast_list_recycler_item_favourite_imageview:
                        // Stays false unless the podcast was found and removed from the
                        // favourites, which tells the code below to add it instead.
                        boolean isFavouriteDone = false;
                        SharedPreferences sharedPref = mContext.
                                getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
                        try {
                            JSONArray favouritesJsonArray = new JSONArray(sharedPref.
                                    getString("favourites_in_shared_pref_json_string", "[]"));
                            for (int i = 0; i < favouritesJsonArray.length(); i++) {
                                if (favouritesJsonArray.getJSONObject(i).getString("id").equals(podcastItem.getID())) {
                                    // Unfavouriting only updates the stored array, the flag and
                                    // the icon. The row keeps its place until the next sort.
                                    favouritesJsonArray.remove(i);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("favourites_in_shared_pref_json_string", favouritesJsonArray.toString());
                                    editor.apply();
                                    podcastItem.setFavourite(false);
                                    favImageView.setImageResource(R.drawable.round_favorite_border_24);
                                    favImageView.setContentDescription("Добавить в избранное " +
                                            podcastItem.getTitle().replace("#", ""));
                                    isFavouriteDone = true;
                                    break;
                                }
                            }
                            if (!isFavouriteDone) {
                                JSONObject jPodcast = new JSONObject();
                                jPodcast.put("id", podcastItem.getID());
                                // Stores the current episode count so that SortTask can later work
                                // out how many episodes were added since.
                                jPodcast.put("new_episodes_count", podcastItem.getCountInt());
                                favouritesJsonArray.put(jPodcast);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString("favourites_in_shared_pref_json_string", favouritesJsonArray.toString());
                                editor.apply();
                                favImageView.setImageResource(R.drawable.round_favorite_24);
                                favImageView.setContentDescription("Удалить из избранного " +
                                        podcastItem.getTitle().replace("#", ""));
                                // Moves the new favourite to the top of this adapter's list only.
                                // The shared App list is reordered on the next sort. The rows up
                                // to its old place are rebound, as their spacers depend on it.
                                podcastItems.remove(position);
                                podcastItem.setFavourite(true);
                                podcastItems.add(0, podcastItem);
                                notifyItemMoved(position, 0);
                                notifyItemRangeChanged(0, position + 1);
                            }
                            break;
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                }
            }
        }
    }
}
