/*
 * Checks NewsActivity when it is opened with the extras a news card passes. The preview text shows
 * first and is replaced by the full HTML text fetched by the item's id. An unknown id or an
 * unreachable server leaves the preview in place and shows the connection error with a retry
 * action. The share button sends the title with the article link, and Up finishes the activity.
 */
package com.cyberia.dima.radiomajak.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import com.cyberia.dima.radiomajak.HostedApp;
import com.cyberia.dima.radiomajak.R;

import org.json.JSONObject;
import org.junit.Test;
import standin.StandInServer;

public class NewsActivityTest extends HostedApp {

    /** Opens the item as a news card does. */
    private NewsActivity open(String id) {
        // The text extra starts with the same tab, space, tab prefix that the news list puts
        // before a description, so the preview can be told apart from the loaded text.
        Intent intent = new Intent(context, NewsActivity.class)
                .putExtra("news_id_in_intent", id)
                .putExtra("news_title_in_intent", "Заголовок")
                .putExtra("news_timedate_in_intent", "Новости 1 мая, 10:30")
                .putExtra("news_text_in_intent", "\t \tКратко")
                .putExtra("news_img_url_in_intent", "https://podcasts.example/img/news" + id + ".png");
        // Returns the created activity; the full text is requested after creation, so callers wait
        // for it.
        return launch(NewsActivity.class, intent).get();
    }

    /**
     * Reads a TextView's text as a plain String for the comparisons below.
     */
    private static String text(NewsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCardThenTheFullTextOfItsId() throws Exception {
        // The expected text comes from the same id URL the activity loads, so the check follows
        // the server's data.
        String full = new JSONObject(fetch("https://news-backend.example/mayak_api_v2/get_news_by_id.php?id=5001")).getString("text");
        NewsActivity activity = open("5001");
        assertEquals("Заголовок", text(activity, R.id.news_activity_title_textview));
        assertEquals("Новости 1 мая, 10:30", text(activity, R.id.news_activity_date_textview));
        // The view holds the HTML rendered to text, so the expected value goes through
        // Html.fromHtml the same way before comparing.
        String expected = Html.fromHtml(full, Html.FROM_HTML_MODE_LEGACY).toString();
        waitFor("the full text", () -> expected.equals(text(activity, R.id.news_activity_description_textview)));
    }

    @Test
    public void anUnknownIdOrAFailedLoadKeepsThePreviewAndOffersARetry() throws Exception {
        // the answer for an unknown id has a status of its own and no text
        NewsActivity unknown = open("999999");
        // The error shows as a snackbar once the load ends, so the test waits for it.
        waitFor("the error", () -> snackbarText(unknown) != null);
        assertEquals(unknown.getString(R.string.connection_error), snackbarText(unknown));
        // On failure the preview text from the intent stays in place.
        assertEquals("\t \tКратко", text(unknown, R.id.news_activity_description_textview));

        // Stopping the server makes the request fail; starting it again before the retry lets the
        // same activity load item 5002.
        StandInServer.stop();
        NewsActivity offline = open("5002");
        waitFor("the error", () -> snackbarText(offline) != null);
        assertEquals("\t \tКратко", text(offline, R.id.news_activity_description_textview));
        StandInServer.start();
        // The snackbar's action repeats the load in the same activity, which then shows the full
        // text.
        pressSnackbarAction(offline);
        String full = new JSONObject(fetch("https://news-backend.example/mayak_api_v2/get_news_by_id.php?id=5002")).getString("text");
        String expected = Html.fromHtml(full, Html.FROM_HTML_MODE_LEGACY).toString();
        waitFor("the full text", () -> expected.equals(text(offline, R.id.news_activity_description_textview)));
    }

    @Test
    public void shareSendsTheTitleAndTheArticleLinkAndUpCloses() {
        NewsActivity activity = open("5003");
        tap(activity.findViewById(R.id.news_share_fab));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a line holding one space, then the article link built from
        // the id, here 5003.
        assertEquals("Заголовок\n \nhttps://radiomayak.ru/news/article/id/5003", send.getStringExtra(Intent.EXTRA_TEXT));
        // clickMenuItem returns true when the activity handles the home item, which here finishes
        // it.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
