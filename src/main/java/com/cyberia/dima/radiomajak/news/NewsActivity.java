/*
 * Shows one news article in a themed screen. The launching intent supplies the id, title, date,
 * short text and image address, and these fill the views at once. A background request then
 * fetches the full text by id and, on success, replaces the short text with an HTML rendering of
 * it. The running request is kept in a field so that a new request, a retry or onStop can cancel
 * it first. A floating button shares the title plus an article link built from the same id.
 */
package com.cyberia.dima.radiomajak.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cyberia.dima.radiomajak.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

    public class NewsActivity extends AppCompatActivity {
        /**
         * Header data copied from the intent extras; these stay null when the intent has no
         * extras.
         */
        private String newsDateTime;
        private String newsTitle;
        private String newsText;
        private String newsImageUrl;
        private String newsId;

        /**
         * Holds the only request in flight, so it can be cancelled before a new one starts and
         * when the screen stops.
         */
        private GetNewsTextAsyncTask getNewsTextAsyncTask;
        private SharedPreferences sp;

        private TextView titleTextView;
        private TextView dateTextView;
        private TextView descriptionTextView;
        private ImageView newsImageView;
        private ProgressBar newsPb;
        private FloatingActionButton newsFab;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The theme must be chosen before setContentView, because views are inflated with the
            // theme active at that point.
            sp = getSharedPreferences("radiomajak31073", MODE_PRIVATE);
            String theme = sp.getString("theme_mode_in_sp", "light");

            // Any value other than "dark" or "light" sets no theme, so the activity keeps the
            // theme it started with.
            switch (theme) {
                case "dark": {
                    setTheme(R.style.AppThemeDark_NoActionBar_Transparent);
                    break;
                }
                case "light": {
                    setTheme(R.style.AppThemeLight_NoActionBar_Transparent);
                    break;
                }
            }

            setContentView(R.layout.activity_news);

            if (getIntent().getExtras() != null) {
                newsId = getIntent().getExtras().getString("news_id_in_intent");
                newsTitle = getIntent().getExtras().getString("news_title_in_intent");
                newsDateTime = getIntent().getExtras().getString("news_timedate_in_intent");
                newsText = getIntent().getExtras().getString("news_text_in_intent");
                newsImageUrl = getIntent().getExtras().getString("news_img_url_in_intent");
            }


            newsImageView = findViewById(R.id.news_imageview);
            newsPb = findViewById(R.id.news_progress_bar);
            titleTextView = findViewById(R.id.news_activity_title_textview);
            dateTextView = findViewById(R.id.news_activity_date_textview);
            descriptionTextView = findViewById(R.id.news_activity_description_textview);
            newsFab = findViewById(R.id.news_share_fab);

            Toolbar toolbar = findViewById(R.id.news_toolbar);
            setSupportActionBar(toolbar);

            // The up arrow is enabled and the title is blanked, because the article title is shown
            // in its own text view instead.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("");
            }

            // The same drawable is used while loading and on error, so a failed or missing image
            // leaves a plain coloured block.
            Picasso.get()
                    .load(newsImageUrl)
                    .placeholder(R.drawable.rectangle_divider_color_background)
                    .error(R.drawable.rectangle_divider_color_background)
                    .into(newsImageView);

            titleTextView.setText(newsTitle);
            dateTextView.setText(newsDateTime);
            // The short text from the list is shown first and stays on screen if the full-text
            // request fails.
            descriptionTextView.setText(newsText);

            // Called after the views are bound, because the task's callbacks write to the progress
            // bar and the description view.
            getNewsTextById(newsId);

            newsFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The shared text is the title, a blank line, then the article link that ends
                    // with the same id used for the fetch.
                    String text = newsTitle + "\n \n" + "https://radiomayak.ru/news/article/id/" + newsId;
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, "Поделиться новостью"));
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Every menu item closes the screen; the only item the toolbar gets here is the up
            // arrow.
            finish();
            return true;
        }

        @Override
        protected void onStop() {
            super.onStop();
            // Cancelling means onPostExecute does not run, so a reply arriving after the screen
            // stops never touches the views.
            if (getNewsTextAsyncTask != null) {
                getNewsTextAsyncTask.cancel(true);
            }
        }

        //отправка запроса для получения текста новости по id
        private void getNewsTextById(@NonNull String newsId) {
            // Cancelling first keeps one request at a time, so a retry tap cannot let two replies
            // race to set the description.
            if (getNewsTextAsyncTask != null) {
                getNewsTextAsyncTask.cancel(true);
            }
            // The id is added as a query parameter, which URL-encodes it before the request.
            String connectionUrl = Uri.parse("https://news-backend.example/mayak_api_v2/get_news_by_id.php")
                    .buildUpon()
                    .appendQueryParameter("id", newsId)
                    .build().toString();
            getNewsTextAsyncTask = new GetNewsTextAsyncTask();
            getNewsTextAsyncTask.execute(connectionUrl);
        }

        //асинхнронное получение текста новости
        @SuppressLint("StaticFieldLeak")
        private class GetNewsTextAsyncTask extends AsyncTask<String, Void, Void> {

            /**
             * Per-request state: each task instance is used once, and status starts as
             * "server_error" so any failure before a reply is parsed counts as an error.
             */
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            String status = "server_error";
            String connectionUrl;
            /**
             * Shadows the activity's newsText; onPostExecute reads this fetched copy, not the
             * short text from the intent.
             */
            String newsText;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress bar shows from here until onPostExecute hides it; on cancel it
                // stays as is.
                newsPb.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(String... strings) {
                // Only one address is passed, so the loop just keeps the last argument.
                for(String s:strings)
                { this.connectionUrl = s; }
                try {
                    URL url = new URL(connectionUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    // The body is read line by line and rejoined with newlines before parsing as a
                    // single JSON object.
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line).append("\n");
                        Log.d("Response: ", buffer.toString());
                    }
                    try {
                        JSONObject object = new JSONObject(buffer.toString());
                        // If the text key is absent, newsText stays null and onPostExecute treats
                        // the reply as a failure.
                        if (!object.isNull("text")) {
                            newsText = object.getString("text");
                        }
                        // Any status other than "server_error" with a text counts as success in
                        // onPostExecute.
                        if (!object.isNull("status")) {
                            status = object.getString("status");
                        } else {
                            status = "server_error";
                        }
                    } catch (JSONException e) {
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike, releasing the connection and the reader
                    // opened above.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after doInBackground returns, so it may touch the views
                // directly.
                newsPb.setVisibility(View.GONE);
                // A reply counts as failed when status stays "server_error" or no text was read;
                // the short text then stays and a snackbar offers a retry.
                if (status.equals("server_error") || newsText == null) {
                    Snackbar.make(titleTextView, R.string.connection_error, Snackbar.LENGTH_LONG)
                            .setAction("Повторить", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The retry reads the activity's newsId field, so it repeats
                                    // the same request.
                                    getNewsTextById(newsId);
                                }
                            })
                            .show();
                } else {
                    // From API 24 the flag-taking form of fromHtml is used; older releases only
                    // have the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        descriptionTextView.setText(Html.fromHtml(newsText, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        descriptionTextView.setText(Html.fromHtml(newsText));
                    }
                }
            }
        }
    }
