/*
 * Holds one schedule entry built from the fragment's JSON parsing: start time and full start
 * timestamp, episode title, brand text, cover URLs, brand id, two display flags, a status byte and
 * an episode count with its ready-made label. Every field is final and set once in the
 * constructor. The stored timestamp string is parsed on demand with the pattern dd-MM-yyyy
 * HH:mm:ss, both for epoch seconds that the fragment compares with server time and for a Russian
 * weekday-and-date heading.
 */
package com.cyberia.dima.radiomajak.timeline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ProgramItem {
    private final String time;
    private final String date;
    private final String title;
    private final String brandTitle;
    private final String brandSubtitle;
    private final String brandCoverLarge;
    private final String brandCoverSmall;
    private final String brandId;

    private final boolean showBrand;
    private final boolean showDate;

    private final byte timeStatus;

    private final int brandCount;
    private final String brandCountStr;

    public ProgramItem(String time, String date, String title, String brandTitle, String brandSubtitle,
                       String brandCoverLarge, String brandCoverSmall, String brandId,
                       boolean showSeparator, boolean showDate, byte timeStatus, int brandCount, String brandCountStr) {
        this.time = time;
        this.date = date;
        this.title = title;
        this.brandTitle = brandTitle;
        this.brandSubtitle = brandSubtitle;
        this.brandCoverLarge = brandCoverLarge;
        this.brandCoverSmall = brandCoverSmall;
        this.brandId = brandId;

        // The constructor argument showSeparator is stored here and read back through isShowBrand;
        // the fragment sets it when the brand id differs from the previous entry's.
        this.showBrand = showSeparator;
        this.showDate = showDate;

        this.timeStatus = timeStatus;
        this.brandCount = brandCount;
        this.brandCountStr = brandCountStr;
    }

    public String getTime() {
        return time;
    }

    public String getBrandCountStr() {
        return brandCountStr;
    }

    public int getBrandCount() {
        return brandCount;
    }

    public String getTitle(){
        return this.title;
    }

    public String getBrandTitle(){
        return this.brandTitle;
    }

    public String getBrandSubtitle(){
        return this.brandSubtitle;
    }

    public String getBrandCoverLarge(){
        // The fragment stores an empty string when an entry has no pictures, and that value is
        // swapped for a fixed non-empty string here, so callers never receive an empty cover URL;
        // the field must not be null, since equals is called on it.
        if (brandCoverLarge.equals("")) {
            return "yandex.ru";
        }
        return this.brandCoverLarge;
    }

    public String getBrandCoverSmall() {
        if (brandCoverSmall.equals("")) {
            return "yandex.ru";
        }
        return this.brandCoverSmall;
    }

    public String getBrandId() {
        return this.brandId;
    }

    public boolean isShowBrand() {
        return showBrand;
    }

    public boolean isShowDate() {
        return showDate;
    }

    public byte getTimeStatus() {
        return timeStatus;
    }

    /**
     * Integer division truncates, so 1700000000999 ms gives 1700000000 s; an unparseable date
     * gives 0.
     */
    public long getDateInSeconds () {
        return getDateInMilliseconds()/1000;
    }

    private long getDateInMilliseconds() {
        long milliseconds = 0;

        // Parses in the device's default locale and time zone, using the same pattern the fragment
        // uses for realDateStart.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        Date parsedDate = null;

        try {
            parsedDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and parsedDate stays null, so the
            // method returns 0, the epoch start.
            e.printStackTrace();
        }

        if (parsedDate != null) {
            milliseconds = parsedDate.getTime();
        }
        return milliseconds;
    }

    public String getHumanReadableDate () {
        // Russian weekday names are lowercase, so the first character of the formatted text is
        // upper-cased and joined to the rest; the date is formatted twice, once for each part.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, d MMMM", new Locale("ru"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getDateInMilliseconds());

        return simpleDateFormat.format(calendar.getTime()).substring(0,1).toUpperCase() + simpleDateFormat.format(calendar.getTime()).substring(1);

    }
}
