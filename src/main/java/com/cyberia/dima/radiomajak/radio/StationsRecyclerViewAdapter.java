/*
 * Shows the downloaded cities as a list and turns a tap on a row into the saved station choice.
 * SettingActivity clears the adapter, fills it with setStationList and shows the view, and each
 * row reads as city and frequency. A tap writes the city, frequency and all four quality links to
 * the preferences file SettingActivity reads, picks a default quality, and calls
 * SettingActivity.updateCityandQuality, which hides the list again.
 */
package com.cyberia.dima.radiomajak.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StationsRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * The only view type in use; every row inflates the same layout.
     */
    private static final int STATION_ITEM = 1;
    /**
     * The adapter's own list, which setStationList fills by copying elements in, kept apart from
     * the collection passed to it.
     */
    private final List<StationCityItem> stationCityItems = new ArrayList<>();
    /**
     * Used only to open the preferences file when a row is tapped.
     */
    Context mContext;


    public StationsRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.station_item_recycler_view, parent, false);
        return new StationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        StationCityItem stationCityItem = stationCityItems.get(position);

        if ((holder instanceof StationHolder)) {
            StationHolder stationHolder = (StationHolder) holder;
            stationHolder.titleTextView.setText(stationCityItem.getCity() + ", " + stationCityItem.getFrequency());

            // The first city gets a star icon and every other city a place icon.
            if (position == 0) {
                stationHolder.iconImageView.setImageResource(R.drawable.round_star_24);
            } else
                stationHolder.iconImageView.setImageResource(R.drawable.round_place_24);
        }
    }

    @Override
    public int getItemViewType(int position) {
        StationCityItem stationCityItem = stationCityItems.get(position);
        // A null entry falls back to the base type, 0, but onCreateViewHolder ignores the type and
        // inflates the same row anyway.
        if (stationCityItem != null) {
            return STATION_ITEM;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return stationCityItems.size();
    }

    /**
     * Appends rather than replaces, so callers clear first; notifyDataSetChanged redraws every
     * row.
     */
    public void setStationList(Collection<StationCityItem> station) {
        stationCityItems.addAll(station);
        notifyDataSetChanged();
    }

    public void clearStationList() {
        stationCityItems.clear();
        notifyDataSetChanged();
    }

    private class StationHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleTextView;
        private final ImageView iconImageView;

        public StationHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.station_item_title);
            LinearLayout rootLayout = itemView.findViewById(R.id.station_item_LL);
            iconImageView = itemView.findViewById(R.id.station_item_icon);

            rootLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back while the row is being removed or its data has not been laid
            // out yet; the tap is ignored in that case.
            int position = getBindingAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                if (v.getId() == R.id.station_item_LL) {

                    StationCityItem item = stationCityItems.get(position);

                    // Must be the same file name SettingActivity reads, or the new city will not
                    // show there.
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE).edit();
                    editor.putString("stationcityname", item.getCity());
                    editor.putString("stationcityfreq", item.getFrequency());
                    editor.putString("stationqualitybest_LINK", item.getBestQualityLink());
                    editor.putString("stationqualityhigh_LINK", item.getHighQualityLink());
                    editor.putString("stationqualitymed_LINK", item.getMedQualityLink());
                    editor.putString("stationqualitylow_LINK", item.getLowQualityLink());

                    Log.d("write to SP BEST", item.getBestQualityLink());
                    Log.d("write to SP HIGH", item.getHighQualityLink());
                    Log.d("write to SP MED", item.getMedQualityLink());
                    Log.d("write to SP LOW", item.getLowQualityLink());

                    // Default quality: first available, preferring high over the others
                    if (!item.getHighQualityLink().equals("null"))
                        editor.putString("stationqualityl", "highquality_");
                    else if (!item.getMedQualityLink().equals("null"))
                        editor.putString("stationqualityl", "medquality_");
                    else if (!item.getLowQualityLink().equals("null"))
                        editor.putString("stationqualityl", "lowquality_");
                    else if (!item.getBestQualityLink().equals("null"))
                        editor.putString("stationqualityl", "bestquality_");

                    // With the high and medium links both "null" and a real low link, the chain
                    // above saves lowquality_; if all four are "null", the earlier quality key
                    // stays in place.
                    editor.apply();
                    // Redraws the labels and hides this list, returning the screen to the settings
                    // panel.
                    SettingActivity.updateCityandQuality();
                }
            }
        }
    }


}
