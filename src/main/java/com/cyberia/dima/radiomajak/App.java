/*
 * Keeps the shared state in static fields, so it lasts as long as the process rather than any
 * screen. Scalar values are read and replaced through getter and setter pairs. Each list is a
 * final field whose getter hands out that same list, so callers clear, fill and read one shared
 * list in place instead of swapping it. Nothing here synchronizes access. The starting values
 * (empty strings, "null" cover links, 10 of 10 progress, today's date, status 0) are what a fresh
 * process begins with.
 */
package com.cyberia.dima.radiomajak;

import android.app.Application;

import com.cyberia.dima.radiomajak.news.NewsItem;
import com.cyberia.dima.radiomajak.podcasts.Episode;
import com.cyberia.dima.radiomajak.podcasts.PodcastItem;
import com.cyberia.dima.radiomajak.radio.SongItem;
import com.cyberia.dima.radiomajak.radio.StationCityItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The application class named in the manifest. It holds the process-wide state that the screens
 * and the player service share: the on-air info, the loaded lists, the playing episode and the
 * service status (0 idle, 1 live radio, 2 podcast episodes).
 */
public class App extends Application {

    private static String nowInAirTitle = "";
    private static String nowInAirSubtitle = "";
    // "null", as the on-air poll stores for a missing image: Picasso refuses an empty path.
    private static String nowInAirCoverLink = "null";
    private static String nextInAirTitle = "";
    private static String nextInAirTime = "";
    private static String nextInAirCoverLink = "null";
    /**
     * Progress of the current show out of showMax; both start at 10, so the ratio is defined (10
     * of 10) before any on-air data is stored.
     */
    private static int showProgress = 10;
    private static int showMax = 10;
    /**
     * Final like the other lists: its getter returns this very object, so anyone holding it sees
     * every later clear and add.
     */
    private static final ArrayList<SongItem> songItems = new ArrayList<>();

    private static final ArrayList<StationCityItem> stationCityItems = new ArrayList<>();

    private static String newsTitle = "";
    /**
     * Computed once when the class is initialized, so it stays on that day, even past midnight,
     * until setNewsSearchDate replaces it.
     */
    private static SearchDate newsSearchDate = today();
    private static final ArrayList<NewsItem> newsItems = new ArrayList<>();

    /**
     * There is no setter, so this title is fixed for the life of the process.
     */
    private static String programTitle = "Программа передач";

    /**
     * The full podcast list; the three lists below hold the podcasts picked by category, by
     * favourites and by search.
     */
    private static final ArrayList<PodcastItem> podcastItems = new ArrayList<>();
    private static final ArrayList<PodcastItem> podcastItemsByCategories = new ArrayList<>();
    private static final ArrayList<PodcastItem> podcastItemsByFavourites = new ArrayList<>();
    private static final ArrayList<PodcastItem> podcastItemsBySearch = new ArrayList<>();
    /**
     * Neither the category nor its title has a setter in this class, so they stay "all" and empty.
     */
    private static String currentCategory = "all";
    private static String currentCategoryTitle = "";

    /**
     * The episodes handed to the player; currentPlayingEpisodeItem indexes into this list.
     */
    private static final ArrayList<Episode> episodeItems = new ArrayList<>();
    /**
     * Not range-checked here: set it only after episodeItems is filled, or a read through it can
     * go out of bounds.
     */
    private static int currentPlayingEpisodeItem = 0;
    /**
     * Null until a podcast is set, and readers of it check for that.
     */
    private static PodcastItem nowPlayingPodcast;
    /**
     * Kept as a raw int; PlayerActivity treats 2 as "episodes of a podcast are in the service".
     */
    private static int serviceStatus = 0;
    /**
     * 0 as an ARGB colour int is fully transparent black.
     */
    private static int notificationBackgroundColor = 0;

    private static SearchDate today() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to match SearchDate's 1-based month: March
        // gives 2, stored as 3.
        return new SearchDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }

    public static String getNowInAirTitle() {
        return nowInAirTitle;
    }

    public static void setNowInAirTitle(String title) {
        nowInAirTitle = title;
    }

    public static String getNowInAirSubtitle() {
        return nowInAirSubtitle;
    }

    public static void setNowInAirSubtitle(String subtitle) {
        nowInAirSubtitle = subtitle;
    }

    public static String getNowInAirCoverLink() {
        return nowInAirCoverLink;
    }

    public static void setNowInAirCoverLink(String link) {
        nowInAirCoverLink = link;
    }

    public static String getNextInAirTitle() {
        return nextInAirTitle;
    }

    public static void setNextInAirTitle(String title) {
        nextInAirTitle = title;
    }

    public static String getNextInAirTime() {
        return nextInAirTime;
    }

    public static void setNextInAirTime(String time) {
        nextInAirTime = time;
    }

    public static String getNextInAirCoverLink() {
        return nextInAirCoverLink;
    }

    public static void setNextInAirCoverLink(String link) {
        nextInAirCoverLink = link;
    }

    public static int getShowProgress() {
        return showProgress;
    }

    public static void setShowProgress(int progress) {
        showProgress = progress;
    }

    public static int getShowMax() {
        return showMax;
    }

    public static void setShowMax(int max) {
        showMax = max;
    }

    /**
     * Returns the live list, not a copy.
     */
    public static ArrayList<SongItem> getSongItems() {
        return songItems;
    }

    public static ArrayList<StationCityItem> getStationCityItems() {
        return stationCityItems;
    }

    public static String getNewsTitle() {
        return newsTitle;
    }

    public static void setNewsTitle(String title) {
        newsTitle = title;
    }

    public static SearchDate getNewsSearchDate() {
        return newsSearchDate;
    }

    public static void setNewsSearchDate(SearchDate searchDate) {
        newsSearchDate = searchDate;
    }

    public static ArrayList<NewsItem> getNewsItems() {
        return newsItems;
    }

    public static String getProgramTitle() {
        return programTitle;
    }

    public static ArrayList<PodcastItem> getPodcastItems() {
        return podcastItems;
    }

    public static ArrayList<PodcastItem> getPodcastItemsByCategories() {
        return podcastItemsByCategories;
    }

    public static ArrayList<PodcastItem> getPodcastItemsByFavourites() {
        return podcastItemsByFavourites;
    }

    public static ArrayList<PodcastItem> getPodcastItemsBySearch() {
        return podcastItemsBySearch;
    }

    public static String getCurrentCategory() {
        return currentCategory;
    }

    public static String getCurrentCategoryTitle() {
        return currentCategoryTitle;
    }

    public static ArrayList<Episode> getEpisodeItems() {
        return episodeItems;
    }

    public static int getCurrentPlayingEpisodeItem() {
        return currentPlayingEpisodeItem;
    }

    /**
     * Takes any int; no check against the size of episodeItems.
     */
    public static void setCurrentPlayingEpisodeItem(int index) {
        currentPlayingEpisodeItem = index;
    }

    public static PodcastItem getNowPlayingPodcast() {
        return nowPlayingPodcast;
    }

    public static void setNowPlayingPodcast(PodcastItem podcast) {
        nowPlayingPodcast = podcast;
    }

    public static int getServiceStatus() {
        return serviceStatus;
    }

    public static void setServiceStatus(int status) {
        serviceStatus = status;
    }

    public static int getNotificationBackgroundColor() {
        return notificationBackgroundColor;
    }

    public static void setNotificationBackgroundColor(int color) {
        notificationBackgroundColor = color;
    }
}
