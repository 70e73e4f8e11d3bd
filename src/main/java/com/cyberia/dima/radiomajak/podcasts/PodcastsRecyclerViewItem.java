/*
 * Common base type for the entries the podcast grid adapter holds.
 */
package com.cyberia.dima.radiomajak.podcasts;

public class PodcastsRecyclerViewItem {

    public PodcastsRecyclerViewItem() {}
}
