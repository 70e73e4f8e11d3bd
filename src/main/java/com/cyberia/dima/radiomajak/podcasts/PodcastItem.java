/*
 * Describes one podcast or show in a listing. Its identity, covers, announcement, episode count as
 * both text and number, and on-air flag are all fixed at construction. Only the new-episode count
 * and the favourite flag can change afterwards, through their setters.
 */
package com.cyberia.dima.radiomajak.podcasts;

public class PodcastItem extends PodcastsRecyclerViewItem {


    private final String title, type, ID, largeCover, smallCover, anons, countStr;
    private final int countOnlyNumber;
    private final boolean inAir;
    /**
     * These start at zero and not-favourite until a caller sets them; nothing here derives them
     * from the other fields.
     */
    private int newEpisodesCount = 0;
    private boolean favourite = false;


    /**
     * Parameters are stored as given, with no null or range checks, so the getters can return
     * null.
     */
    public PodcastItem(String PodcastTitle,
                       String PodcastAnons,
                       String PodcastID,
                       String PodcastLargeCover,
                       String PodcastSmallCover,
                       String PodcastCountStr,
                       int PodcastCountNumber,
                       boolean PodcastInAir,
                       String PodcastType) {

        super();
        this.title = PodcastTitle;
        this.type = PodcastType;
        this.ID = PodcastID;
        this.largeCover = PodcastLargeCover;
        this.smallCover = PodcastSmallCover;
        this.countStr = PodcastCountStr;
        this.countOnlyNumber = PodcastCountNumber;
        this.anons = PodcastAnons;
        this.inAir = PodcastInAir;

    }


    public void setNewEpisodesCount(int count) {
        newEpisodesCount = count;
    }

    public int getNewEpisodesCount() {
        return newEpisodesCount;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the exact type "show" maps to "шоу"; every other value, including a different case,
     * gives "подкаст". A null type throws.
     */
    public String getHumanreadableType() {
        if (this.type.equals("show")) {
            return "шоу";
        } else {
            return "подкаст";
        }
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return ID;
    }

    public String getAnons() {
        return anons;
    }

    public String getLargeCover() {
        return largeCover;
    }

    public String getSmallCover() {
        return smallCover;
    }

    public String getCountStr() {
        return countStr;
    }

    public int getCountInt() {
        return countOnlyNumber;
    }

    public boolean isInAir() {
        return inAir;
    }


}
