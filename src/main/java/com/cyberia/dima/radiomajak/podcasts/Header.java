/*
 * Carries the display data for a podcast header and normalises it in the constructor so most
 * getters need no checks. Short announcements become empty, and a missing background colour or
 * theme gets a default. The background colour is kept as text and turned into an Android colour
 * int only when getIntBackgroundColor is called.
 */
package com.cyberia.dima.radiomajak.podcasts;

import android.content.Context;
import android.graphics.Color;

public class Header extends PlayerRecyclerViewAbstractClass {

    private Context context;
    private String podcastID, podcastTitle, episodesCountStr, podcastBrand, podcastAnons,
            podcastStatus, podcastTextStatus, imageLink, backgroundColor, theme;
    private int episodesCountInt;

    public String getPodcastID() {
        return podcastID;
    }

    public Header(Context mContext, String podcastID, String podcastTitle, String episodesCountStr, int episodesCountInt, String podcastBrand, String podcastAnons, String podcastStatus, String podcastTextStatus, String imageLink, String backgroundColor, String theme) {
        this.podcastID = podcastID;
        this.podcastTitle = podcastTitle;
        this.episodesCountStr = episodesCountStr;
        this.episodesCountInt = episodesCountInt;
        this.podcastBrand = podcastBrand;
        this.podcastStatus = podcastStatus;
        this.podcastTextStatus = podcastTextStatus;
        this.imageLink = imageLink;
        this.context = mContext;

        // Announcements of three characters or fewer are dropped, so "..." becomes "".
        // podcastAnons must not be null, or length() throws.
        if (podcastAnons.length() > 3) {
            this.podcastAnons = podcastAnons;
        } else this.podcastAnons = "";

        // A null colour becomes white and a null theme becomes "dark", so getTheme and
        // getIntBackgroundColor never see null.
        if (backgroundColor == null) {
            this.backgroundColor = "#FFFFFF";
        } else {
            this.backgroundColor = backgroundColor;
        }

        if (theme == null) {
            this.theme = "dark";
        } else {
            this.theme = theme;
        }
    }

    public Context getContext() {
        return context;
    }

    public String getTheme() {
        return theme;
    }

    public String getPodcastTitle() {
        return podcastTitle;
    }

    public String getEpisodesCountStr() {
        return episodesCountStr;
    }

    public int getEpisodesCountInt() {
        return episodesCountInt;
    }

    /**
     * The brand is not normalised in the constructor, so null is mapped to an empty string here.
     */
    public String getPodcastBrand() {
        if (podcastBrand != null) {
            return podcastBrand;
        } else return "";
    }

    public String getPodcastAnons() {
        return podcastAnons;
    }

    public String getPodcastTextStatus() {
        return podcastTextStatus;
    }

    public String getPodcastStatus() {
        return podcastStatus;
    }

    public String getImageLink() {
        return imageLink;
    }

    /**
     * Color.parseColor turns "#FFFFFF" into opaque white and throws IllegalArgumentException for
     * text it cannot parse.
     */
    public int getIntBackgroundColor() {
        return Color.parseColor(backgroundColor);
    }
}
