/*
 * Holds five strings for one song (title, subtitle, time, cover link and status), set once in the
 * constructor and read back through getters without checks or conversion.
 */
package com.cyberia.dima.radiomajak.radio;

public class SongItem {
    private String title;
    private String subTitle;
    private String songTime;
    private String coverLink;
    private String status;

    public SongItem(String title, String subTitle, String songTime, String coverLink, String status) {
        this.title = title;
        this.subTitle = subTitle;
        this.songTime = songTime;
        this.coverLink = coverLink;
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getSongTime() {
        return songTime;
    }

    public String getCoverLink() {
        return coverLink;
    }

    public String getStatus() {
        return status;
    }
}
