package com.cyberia.dima.radiomajak;

/**
 * A calendar day for the news request; the month is 1-based (January is 1).
 */
public class SearchDate {
    private final int day, month, year;

    public SearchDate(int day, int month, int year) {
        this.day = day;
        this.month = month;
        this.year = year;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
