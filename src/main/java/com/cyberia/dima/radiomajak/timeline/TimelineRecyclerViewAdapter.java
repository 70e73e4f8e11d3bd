/*
 * Feeds a RecyclerView with a schedule of ProgramItem entries, all drawn with one row layout.
 * onBindViewHolder reads the item at a position, shows or hides the date header and the brand
 * block by the item's flags, and colours the row by its time status and by a theme string read
 * from shared preferences on every bind. The adapter owns the list, and addProgramList and
 * clearProgramList change it and then redraw every row. Tapping a row looks up the item at the
 * holder's current position and opens PlayerActivity with that item's brand details as extras.
 */
package com.cyberia.dima.radiomajak.timeline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.R;
import com.cyberia.dima.radiomajak.podcasts.PlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TimelineRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Rows index into this list by adapter position, so changes must go through addProgramList or
     * clearProgramList, which call notifyDataSetChanged.
     */
    private final List<ProgramItem> programItems = new ArrayList<>();
    /**
     * Used for colour resources, the preferences file and starting PlayerActivity.
     */
    Context mContext;

    /**
     * Returned by getItemViewType for any non-null item.
     */
    private static final int PROGRAM_ITEM = 1;

    public TimelineRecyclerViewAdapter(Context context){
        mContext = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row itself; viewType is
        // ignored, so every row gets a ProgramHolder.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.timeline_item_recycler_view, parent, false);
        return new ProgramHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ProgramItem currentItem = programItems.get(position);

        if (holder instanceof ProgramHolder) {
            ProgramHolder programHolder = (ProgramHolder) holder;

            // These start as the light palette; only the four colours below are replaced in dark
            // mode, while the on-air background and dark foreground stay the same in both themes.
            int inAirBackgroundColor = mContext.getResources().getColor(R.color.buttonPrimaryBackgroundLight);
            int programDarkForeground = mContext.getResources().getColor(R.color.textPrimaryDark);
            int brandColor = mContext.getResources().getColor(R.color.textPrimaryLight);
            int brandSecondColor = mContext.getResources().getColor(R.color.textSubheadLight);
            int programColor = mContext.getResources().getColor(R.color.textSecondaryLight);
            int programBackgroundColor = mContext.getResources().getColor(R.color.contentBackgroundLight);


            // Read on every bind, so a theme change shows up as rows are rebound; a missing key
            // falls back to "light", and any value other than "dark" keeps the light colours.
            SharedPreferences sp = mContext.getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
            String themeModeString = sp.getString("theme_mode_in_sp", "light");

            switch (themeModeString) {

                case "dark":

                    brandColor = mContext.getResources().getColor(R.color.textPrimaryDark);
                    brandSecondColor = mContext.getResources().getColor(R.color.textSubheadDark);
                    programColor = mContext.getResources().getColor(R.color.textSecondaryDark);
                    programBackgroundColor = mContext.getResources().getColor(R.color.contentBackgroundDark);
                    break;

                case "light":
                    default:

                    break;

            }

            // The date is set to GONE explicitly because holders are recycled; without it, a row
            // reused from a dated item would keep showing the old date.
            if (currentItem.isShowDate()) {
                programHolder.dateTextView.setText(currentItem.getHumanReadableDate());
                programHolder.dateTextView.setVisibility(View.VISIBLE);
            } else {
                programHolder.dateTextView.setVisibility(View.GONE);
            }

            // Html.fromHtml turns markup and entities in the time and title strings into styled
            // text.
            programHolder.timeTextView.setText(Html.fromHtml(currentItem.getTime()));

            programHolder.titleTextView.setText(Html.fromHtml(currentItem.getTitle()));

            if (currentItem.isShowBrand()) {
                programHolder.brandLinearLayout.setVisibility(View.VISIBLE);

                programHolder.brandTitleTextView.setText(Html.fromHtml(currentItem.getBrandTitle()));

                programHolder.brandSubtitleTextView.setText(Html.fromHtml(currentItem.getBrandSubtitle()));

                // Picasso loads the small cover asynchronously and shows the same divider drawable
                // while loading and on failure.
                Picasso.get()
                        .load(currentItem.getBrandCoverSmall())
                        .placeholder(R.drawable.rectangle_divider_color_background)
                        .error(R.drawable.rectangle_divider_color_background)
                        .into(programHolder.brandCover);

            } else {
                // The brand text colours are still set below even when the block is hidden.
                programHolder.brandLinearLayout.setVisibility(View.GONE);
            }

            // Status 0 gets the on-air background and bold dark text, 1 gets normal text in the
            // theme's brand colour, and -1 gets the muted program colour; any other value sets no
            // style, so a recycled row keeps whatever style it had before.
            switch (currentItem.getTimeStatus()) {

                case 0:
                    programHolder.programItemLinearLayout.setBackgroundColor(inAirBackgroundColor);
                    programHolder.brandTitleTextView.setTextColor(brandColor);
                    programHolder.brandSubtitleTextView.setTextColor(brandSecondColor);

                    programHolder.timeTextView.setTextColor(programDarkForeground);
                    programHolder.timeTextView.setTypeface(null, Typeface.BOLD);

                    programHolder.titleTextView.setTextColor(programDarkForeground);
                    programHolder.titleTextView.setTypeface(null, Typeface.BOLD);
                    break;

                case 1:
                    programHolder.programItemLinearLayout.setBackgroundColor(programBackgroundColor);
                    programHolder.brandTitleTextView.setTextColor(brandColor);
                    programHolder.brandSubtitleTextView.setTextColor(brandSecondColor);

                    programHolder.timeTextView.setTextColor(brandColor);
                    programHolder.timeTextView.setTypeface(null, Typeface.NORMAL);

                    programHolder.titleTextView.setTextColor(brandColor);
                    programHolder.titleTextView.setTypeface(null, Typeface.NORMAL);
                    break;

                case -1:
                    programHolder.programItemLinearLayout.setBackgroundColor(programBackgroundColor);
                    programHolder.brandTitleTextView.setTextColor(brandSecondColor);
                    programHolder.brandSubtitleTextView.setTextColor(programColor);

                    programHolder.timeTextView.setTextColor(programColor);
                    programHolder.timeTextView.setTypeface(null, Typeface.NORMAL);

                    programHolder.titleTextView.setTextColor(programColor);
                    programHolder.titleTextView.setTypeface(null, Typeface.NORMAL);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An index out of range throws here; a null item falls back to the default view type.
        ProgramItem program = programItems.get(position);

        if (program != null) {
            return PROGRAM_ITEM;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return programItems.size();
    }

    /**
     * Appends rather than replaces, so an item added twice appears twice; the whole list is then
     * redrawn.
     */
    public void addProgramList(@NonNull Collection<ProgramItem> collection) {

        programItems.addAll(collection);

        notifyDataSetChanged();
    }

    /**
     * Empties the list and redraws, leaving no rows.
     */
    public void clearProgramList(){
        programItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Not static, so it can read the adapter's programItems and mContext when a row is tapped.
     */
    private class ProgramHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private final TextView dateTextView;
        private final LinearLayout programItemLinearLayout;
        private final TextView timeTextView;
        private final TextView titleTextView;

        private final LinearLayout brandLinearLayout;
        private final ImageView brandCover;
        private final TextView brandTitleTextView;
        private final TextView brandSubtitleTextView;

        public ProgramHolder(@NonNull View itemView) {
            super(itemView);

            timeTextView = itemView.findViewById(R.id.program_item_time);
            titleTextView = itemView.findViewById(R.id.program_item_title);

            dateTextView = itemView.findViewById(R.id.date_text_view);
            programItemLinearLayout = itemView.findViewById(R.id.program_item_LL);

            brandTitleTextView = itemView.findViewById(R.id.brand_title_textview);
            brandSubtitleTextView = itemView.findViewById(R.id.brand_sub_title_textview);
            brandCover = itemView.findViewById(R.id.brand_cover_imageview);
            brandLinearLayout = itemView.findViewById(R.id.brand_LL);

            // Only the row container listens, so taps on it are the only clicks this holder
            // handles.
            programItemLinearLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getBindingAdapterPosition returns NO_POSITION while the holder is being removed or a
            // data change has not been laid out yet; the check keeps -1 from being used as a list
            // index.
            int position = getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {

                // Only the row container's id is handled; a click from any other view does
                // nothing.
                switch (v.getId()){
                    case R.id.program_item_LL:

                        ProgramItem program = programItems.get(position);

                        // The extras carry the brand's id, title, subtitle, counts and both cover
                        // URLs, plus the type "show" and an on-air flag of true, so the player
                        // opens the show that is on the timeline.
                        Intent intent = new Intent(mContext, PlayerActivity.class);
                        intent.putExtra("intent_podcast_id", program.getBrandId());
                        intent.putExtra("intent_podcast_type", "show");
                        intent.putExtra("intent_podcast_title", program.getBrandTitle());
                        intent.putExtra("intent_podcast_anons", program.getBrandSubtitle());
                        intent.putExtra("intent_podcast_in_air", true);
                        intent.putExtra("intent_podcast_count", program.getBrandCount());
                        intent.putExtra("intent_podcast_count_str", program.getBrandCountStr());
                        intent.putExtra("intent_podcast_large_cover", program.getBrandCoverLarge());
                        intent.putExtra("intent_podcast_small_cover", program.getBrandCoverSmall());

                        mContext.startActivity(intent);

                        break;
                }
            }
        }

    }
}
