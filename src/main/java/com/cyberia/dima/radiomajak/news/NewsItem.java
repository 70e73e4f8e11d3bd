package com.cyberia.dima.radiomajak.news;

/**
 * One news entry of a day's list; the date is the day's title that the list was loaded under.
 */
public class NewsItem {
    private final String time, date, title, description, id, imageUrl;

    public NewsItem(String time, String date, String title, String description, String id, String imageUrl) {
        this.time = time;
        this.date = date;
        this.title = title;
        this.description = description;
        this.id = id;
        this.imageUrl = imageUrl;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
