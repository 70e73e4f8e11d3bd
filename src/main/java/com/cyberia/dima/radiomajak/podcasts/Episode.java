/*
 * Holds one podcast episode, or a live stream when built from a link and a title, and derives
 * display strings from its raw fields. The full constructor converts the date string to
 * milliseconds once; getHumanReadableDate formats that number back in Russian, and getDuration
 * turns a clock-style duration into rounded hours and minutes. getListenLink tells the two kinds
 * apart by an empty id.
 */
package com.cyberia.dima.radiomajak.podcasts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Episode extends PlayerRecyclerViewAbstractClass {

    private final String id, title, anons, date, duration, largeCoverLink, brand, radioLink;
    private final long dateInMilliseconds;

    public Episode(String id, String title, String anons, String date, String duration, String largeCoverLink, String brand) {
        this.id = id;
        this.title = title;
        this.anons = anons;
        this.date = date;
        this.dateInMilliseconds = dateToMilliseconds(date);
        this.duration = duration;
        this.largeCoverLink = largeCoverLink;
        this.brand = brand;
        this.radioLink = "";
    }

    /**
     * Stream form: every episode field is empty, so getListenLink returns radioLink, and the date
     * resolves to 0 because an empty string fails to parse.
     */
    public Episode(String radioLink, String title) {

        this.radioLink = radioLink;
        this.title = title;
        this.anons = "";
        this.date = "";
        this.dateInMilliseconds = dateToMilliseconds("");
        this.duration = "";
        this.largeCoverLink = "";
        this.brand = "";
        this.id = "";
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBrand() {
        return brand;
    }

    public String getAnons() {
        return anons;
    }

    /**
     * Dates containing "назад" are taken as the current time. Others are parsed as day, short
     * Russian month and year, whatever the device locale. A parse failure leaves 0.
     */
    private long dateToMilliseconds(String date) {

        if (date.contains("назад")) {
            Date dateObj = new Date();
            return dateObj.getTime();
        } else {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", new Locale("ru"));
            Date dateObj;
            long milliSec = 0;
            try {
                dateObj = simpleDateFormat.parse(date);
                milliSec = dateObj.getTime();
                // shift by three hours
                milliSec = milliSec + 1000 * 3600 * 3;

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return milliSec;

        }
    }

    public long getDateInMilliseconds() {
        return dateInMilliseconds;
    }

    /**
     * Dates containing "назад" are returned unchanged. Others are rebuilt from dateInMilliseconds
     * with a day that has no leading zero, so a stored day "05" prints as "5".
     */
    public String getHumanReadableDate() {

        if (date.contains("назад")) {

            return date;

        } else {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy", new Locale("ru"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateInMilliseconds);
            return simpleDateFormat.format(calendar.getTime());
        }

    }

    /**
     * Accepts "HH:MM:SS" (longer than five characters) or "MM:SS", read at fixed offsets. Seconds
     * above 30 round the minutes up: "01:02:40" gives "1ч. 3мин.", "04:31" gives "5мин.", and
     * "04:30" stays "4мин."; a rounded 60 minutes carries into the hour. Any parse error gives
     * "0мин.".
     */
    public String getDuration() {

        int hours = 0, minutes = 0, seconds = 0;

        try {
            if (duration.length() > 5) {
                hours = Integer.parseInt(duration.substring(0, 2));
                minutes = Integer.parseInt(duration.substring(3, 5));
                seconds = Integer.parseInt(duration.substring(6));
            } else {
                minutes = Integer.parseInt(duration.substring(0, 2));
                seconds = Integer.parseInt(duration.substring(3));

            }
        } catch (Exception e) {
            hours = 0;
            minutes = 0;
            seconds = 0;
        }

        if (seconds > 30) minutes = minutes + 1;
        if (minutes == 60) {
            hours = hours + 1;
            minutes = 0;
        }

        if (hours > 0) {
            return hours + "ч. " + minutes + "мин.";
        } else {
            return minutes + "мин.";
        }

    }

    public String getLargeCoverLink() {
        return largeCoverLink;
    }

    /**
     * Episodes append their id to a fixed listen endpoint. The stream form has an empty id and
     * returns its stored link instead.
     */
    public String getListenLink() {

        if (id.equals("")) {
            return radioLink;
        } else {
            return "https://vgtrk-podcast.cdnvideo.ru/audio/listen?id=" + id;
        }
    }

    public String getDownloadLink() {
        return "https://vgtrk-podcast.cdnvideo.ru/audio/download?id=" + id;
    }
}
