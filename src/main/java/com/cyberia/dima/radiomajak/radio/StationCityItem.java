/*
 * Holds one city's station as read from the downloaded list: the city name, its frequency and four
 * stream links from low to best quality, fixed at construction. A link may be the text "null",
 * which SettingActivity and StationsRecyclerViewAdapter treat as that quality being unavailable.
 */
package com.cyberia.dima.radiomajak.radio;

public class StationCityItem {

    private String city;
    private String frequency;
    private String lowQualityLink;
    private String medQualityLink;
    private String highQualityLink;
    private String bestQualityLink;

    public StationCityItem(String city, String frequency, String lowQualityLink, String medQualityLink, String highQualityLink, String bestQualityLink) {
        this.city = city;
        this.frequency = frequency;
        this.lowQualityLink = lowQualityLink;
        this.medQualityLink = medQualityLink;
        this.highQualityLink = highQualityLink;
        this.bestQualityLink = bestQualityLink;
    }

    public String getCity() {
        return city;
    }

    public String getFrequency() {
        return frequency;
    }

    public String getLowQualityLink() {
        return lowQualityLink;
    }

    public String getMedQualityLink() {
        return medQualityLink;
    }

    public String getHighQualityLink() {
        return highQualityLink;
    }

    public String getBestQualityLink() {
        return bestQualityLink;
    }
}
