/*
 * Shows the live radio screen: the current show with its cover and progress, the next show, up to
 * five recent songs, and buttons for calling, messaging, play/pause, a sleep timer and settings.
 * While the fragment is started, a Timer polls a JSON endpoint every 10 seconds through Volley.
 * Each response is written into static fields on App, and updateViewElementsFromApp then redraws
 * everything from App, so the screen mirrors App rather than the raw response. Playback goes
 * through a bound PlayPodcastService whose media session is driven by a MediaControllerCompat, and
 * its callback keeps the playing flag and the button icon in step. The sleep timer's end time is
 * kept both in an AlarmManager alarm and in shared preferences, and the snooze button reads it
 * back from preferences.
 */
package com.cyberia.dima.radiomajak.radio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.MySingleton;
import com.cyberia.dima.radiomajak.NightTimer;
import com.cyberia.dima.radiomajak.R;
import com.cyberia.dima.radiomajak.podcasts.PlayPodcastService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle methods work in pairs: onStart binds the service and schedules polling, onStop
 * unbinds and cancels queued requests, and onDestroy stops the timer. mIsBound guards the unbind
 * in both onStop and onDestroy, so it runs at most once per bind.
 */
public class RadioFragment extends Fragment {

    private CardView nextInAirCardView;
    private LinearLayout mainLL;
    private LinearLayout nextInAirLL;
    /**
     * True while the session reports buffering or playing, and the play/pause click uses it to
     * choose between stop and play. It is cleared for any state when the service status is not 1.
     */
    private boolean playing;

    private TextView nowInAirTitle;
    private TextView nowInAirSubtitle;
    private TextView nextInAirTitle;
    private TextView nextInAirTime;
    private TextView songTitle1;
    private TextView songTitle2;
    private TextView songTitle3;
    private TextView songTitle4;
    private TextView songTitle5;
    private TextView songSubtitle1;
    private TextView songSubtitle2;
    private TextView songSubtitle3;
    private TextView songSubtitle4;
    private TextView songSubtitle5;

    private ImageView nowInAirCover;
    private ImageView nextInAirCover;
    private ImageView songCover1;
    private ImageView songCover2;
    private ImageView songCover3;
    private ImageView songCover4;
    private ImageView songCover5;
    private ImageView callImageButton;
    private ImageView chatImageButton;
    private ImageView playPauseImageButton;
    private ImageView snoozeImageButton;
    private ImageView settingsImageButton;


    private CardView cardView1;
    private CardView cardView2;
    private CardView cardView3;
    private CardView cardView4;
    private CardView cardView5;
    private ProgressBar showProgressBar;

    /**
     * The polling timer. Its task runs on the timer's background thread, so it only queues a
     * Volley request and leaves all view work to the response listener.
     */
    private Timer mTimer;
    private GetRadioInfoTimerTask getRadioInfoTimerTask;
    /**
     * Set on every poll request so that onStop can cancel all pending ones in a single call.
     */
    private static final String TAG = "GEtRadioTag";
    private PlayPodcastService.PlayerServiceBinder playerServiceBinder;
    /**
     * Null whenever no session is connected. The play button treats null as having no usable
     * session and rebinds.
     */
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.Callback callback;
    /**
     * Recreated on each onStart. The same instance must be passed to unbindService, so it is kept
     * until the unbind.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set true right after bindService and false after unbindService, so the second unbind
     * attempt, from onStop or onDestroy, is skipped.
     */
    private boolean mIsBound;

    /**
     * Holds the sleep timer's end time and the theme mode. It stays null if onViewCreated ran
     * without an activity, and getDialogStyle then falls back to the light style.
     */
    private SharedPreferences sp;

    /**
     * Pending poll requests are dropped when the fragment stops, but the polling timer keeps
     * running until onDestroy. The service connection and its controller callback are released
     * here, as onStart makes new ones.
     */
    @Override
    public void onStop() {
        super.onStop();
        MySingleton.getInstance(getContext()).getRequestQueue().cancelAll(TAG);
        if (mediaController != null) {
            mediaController.unregisterCallback(callback);
            mediaController = null;
        }
        if (getActivity() != null && mIsBound) {
            getActivity().unbindService(serviceConnection);
            mIsBound = false;
        }
    }

    /**
     * Redraws every widget from the values App holds, so it serves both onStart, with the last
     * poll's data, and each new poll. Song cards are hidden first and then shown one per available
     * item, so a shorter list never leaves stale cards visible.
     */
    private void updateViewElementsFromApp() {
        Log.d("get data", "updateViewElementsFromApp");
        nowInAirTitle.setText(App.getNowInAirTitle());

        // An empty subtitle hides its row instead of leaving a blank line.
        if(!App.getNowInAirSubtitle().equals("")) {
            nowInAirSubtitle.setText(App.getNowInAirSubtitle());
            nowInAirSubtitle.setVisibility(View.VISIBLE);
        }else{
            nowInAirSubtitle.setVisibility(View.GONE);
        }
        // Loads into a Target rather than the view so the bitmap can be passed to Palette. The
        // placeholder and error drawables reach only the Target methods below, which ignore them,
        // so the cover keeps its current image while loading and on failure.
        Picasso.get()
                .load(App.getNowInAirCoverLink())
                .placeholder(R.drawable.main_img_error_and_preload)
                .error(R.drawable.main_img_error_and_preload)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Palette.Builder builder = new Palette.Builder(bitmap);
                        // Palette runs asynchronously. The activity is checked again inside the
                        // listener because the fragment may have been detached by the time it
                        // runs.
                        builder.generate(new Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(Palette palette) {
                                Palette.Swatch vibrant = palette.getVibrantSwatch();
                                Palette.Swatch dominant = palette.getDominantSwatch();

                                if(getActivity() != null) {
                                    Window window = getActivity().getWindow();
                                    // The translucent status flag is cleared and system bar
                                    // backgrounds are enabled so that setStatusBarColor takes
                                    // effect.
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    // The vibrant swatch wins and the dominant one is the
                                    // fallback; with neither, the status bar keeps its previous
                                    // color. The notification color is updated only when the
                                    // service status is 1.
                                    if (vibrant != null) {
                                        window.setStatusBarColor(vibrant.getRgb());
                                        if (App.getServiceStatus() == 1) {
                                            App.setNotificationBackgroundColor(vibrant.getRgb());
                                        }
                                    } else if (dominant != null) {
                                        window.setStatusBarColor(dominant.getRgb());
                                        if (App.getServiceStatus() == 1) {
                                            App.setNotificationBackgroundColor(dominant.getRgb());
                                        }
                                    }
                                }
                            }
                        });
                        // The cover is set at once, without waiting for the palette.
                        nowInAirCover.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });

        // The poll stores 10 and 10 when the show's progress or max is missing. For example, both
        // at 10 gives max 10, progress 3 and an indeterminate bar, while real values such as 25 of
        // 60 give a determinate bar at 25 of 60.
        if(App.getShowProgress() == 10 && App.getShowMax() == 10) {
            showProgressBar.setMax( App.getShowMax());
            showProgressBar.setProgress(App.getShowProgress() - 7);
            showProgressBar.setIndeterminate(true);
        }else {
            showProgressBar.setIndeterminate(false);
            showProgressBar.setMax( App.getShowMax());
            showProgressBar.setProgress(App.getShowProgress());
        }

        // An empty next title, which the poll stores when the field is null, hides the whole
        // next-show card.
        if(App.getNextInAirTitle().equals("")) {
            nextInAirCardView.setVisibility(View.GONE);
        }else{
            nextInAirCardView.setVisibility(View.VISIBLE);
            nextInAirTitle.setText(App.getNextInAirTitle());
            nextInAirTime.setText(App.getNextInAirTime());

            Picasso.get()
                    .load(App.getNextInAirCoverLink())
                    .placeholder(R.drawable.main_img_error_and_preload)
                    .error(R.drawable.main_img_error_and_preload)
                    .into(nextInAirCover);
        }

        // All five cards are hidden before the size checks below show them again. For example,
        // three songs show cards 1 to 3 and leave cards 4 and 5 hidden.
        cardView1.setVisibility(View.GONE);
        cardView2.setVisibility(View.GONE);
        cardView3.setVisibility(View.GONE);
        cardView4.setVisibility(View.GONE);
        cardView5.setVisibility(View.GONE);

        if(App.getSongItems().size() > 0) {
            cardView1.setVisibility(View.VISIBLE);
            songTitle1.setText(App.getSongItems().get(0).getTitle());
            songSubtitle1.setText(App.getSongItems().get(0).getSubTitle());

            Picasso.get()
                    .load(App.getSongItems().get(0).getCoverLink())
                    .placeholder(R.drawable.main_img_error_and_preload)
                    .error(R.drawable.main_img_error_and_preload)
                    .into(songCover1);
            // The listener is reattached on every redraw. It reads App's list by index when
            // clicked, so it copies whatever song is at index 0 at that moment.
            cardView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copySongAndShowSnackBarByItem(0);
                }
            });
        }
        if(App.getSongItems().size() > 1) {
            cardView2.setVisibility(View.VISIBLE);
            songTitle2.setText(App.getSongItems().get(1).getTitle());
            songSubtitle2.setText(App.getSongItems().get(1).getSubTitle());

            Picasso.get()
                    .load(App.getSongItems().get(1).getCoverLink())
                    .placeholder(R.drawable.main_img_error_and_preload)
                    .error(R.drawable.main_img_error_and_preload)
                    .into(songCover2);
            cardView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copySongAndShowSnackBarByItem(1);
                }
            });
        }
        if(App.getSongItems().size() > 2) {
            cardView3.setVisibility(View.VISIBLE);
            songTitle3.setText(App.getSongItems().get(2).getTitle());
            songSubtitle3.setText(App.getSongItems().get(2).getSubTitle());

            Picasso.get()
                    .load(App.getSongItems().get(2).getCoverLink())
                    .placeholder(R.drawable.main_img_error_and_preload)
                    .error(R.drawable.main_img_error_and_preload)
                    .into(songCover3);
            cardView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copySongAndShowSnackBarByItem(2);
                }
            });
        }
        if(App.getSongItems().size() > 3) {
            cardView4.setVisibility(View.VISIBLE);
            songTitle4.setText(App.getSongItems().get(3).getTitle());
            songSubtitle4.setText(App.getSongItems().get(3).getSubTitle());

            Picasso.get()
                    .load(App.getSongItems().get(3).getCoverLink())
                    .placeholder(R.drawable.main_img_error_and_preload)
                    .error(R.drawable.main_img_error_and_preload)
                    .into(songCover4);
            cardView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copySongAndShowSnackBarByItem(3);
                }
            });
            // The fifth card's role depends on the fourth song's status. For from_playlist it
            // becomes a link to the full playlist; otherwise it shows a fifth song if one exists.
            // For example, four songs with the fourth marked from_playlist give four song cards
            // plus the playlist card, while six ordinary songs give five song cards and the sixth
            // is never shown.
            if(App.getSongItems().get(3).getStatus().equals("from_playlist")) {
                cardView5.setVisibility(View.VISIBLE);
                songTitle5.setText("Весь плейлист");
                // Alignment and scale type are set in both branches because the fifth card's views
                // are reused across redraws. Without the reset, a song shown after the playlist
                // card would keep centered text and CENTER_INSIDE.
                songTitle5.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                songSubtitle5.setText("");
                Picasso.get()
                        .load(R.drawable.round_playlist_play_black_48)
                        .placeholder(R.drawable.main_img_error_and_preload)
                        .error(R.drawable.main_img_error_and_preload)
                        .into(songCover5);

                songCover5.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                cardView5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() != null) {
                            Intent intent = new Intent(getActivity(), PlayListActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }else {
                if (App.getSongItems().size() > 4) {
                    cardView5.setVisibility(View.VISIBLE);
                    songTitle5.setText(App.getSongItems().get(4).getTitle());
                    songTitle5.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                    songSubtitle5.setText(App.getSongItems().get(4).getSubTitle());

                    Picasso.get()
                            .load(App.getSongItems().get(4).getCoverLink())
                            .placeholder(R.drawable.main_img_error_and_preload)
                            .error(R.drawable.main_img_error_and_preload)
                            .into(songCover5);
                    songCover5.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    cardView5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            copySongAndShowSnackBarByItem(4);
                        }
                    });
                }

            }
        }
    }

    /**
     * Copies "title - subtitle" of song i to the clipboard and offers a web search for the same
     * text from a snackbar. i must be a valid index into App's current song list, which a poll may
     * have replaced since the card was drawn.
     */
    private void copySongAndShowSnackBarByItem(int i) {
        String songAndArtist = App.getSongItems().get(i).getTitle() + " - " + App.getSongItems().get(i).getSubTitle();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is empty; only the text matters for pasting.
        ClipData clip = ClipData.newPlainText("", songAndArtist);
        clipboard.setPrimaryClip(clip);
        Snackbar.make(mainLL, songAndArtist + " - скопировано", Snackbar.LENGTH_LONG)
                .setAction("Найти", view -> {
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, songAndArtist);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app searches the web; the song is still on the clipboard.
                    }
                })
                .show();
    }

    public RadioFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only looks up views here. Listeners are attached in onViewCreated and data is drawn in
     * onStart, so every field below must be set before those run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_radio, container, false);

        nowInAirTitle = v.findViewById(R.id.now_in_air_title_textview);
        nowInAirSubtitle = v.findViewById(R.id.now_in_air_subtitle_textview);
        nowInAirCover = v.findViewById(R.id.now_in_air_cover_imageview);

        showProgressBar = v.findViewById(R.id.show_progress_bar);

        nextInAirTitle = v.findViewById(R.id.next_in_air_title_textview);
        nextInAirTime = v.findViewById(R.id.next_in_air_time_textview);
        nextInAirCover = v.findViewById(R.id.next_in_air_cover_imageview);
        nextInAirLL = v.findViewById(R.id.next_in_air_LL);
        nextInAirCardView = v.findViewById(R.id.next_in_air_cardview);

        cardView1 = v.findViewById(R.id.card_view_1);
        cardView2 = v.findViewById(R.id.card_view_2);
        cardView3 = v.findViewById(R.id.card_view_3);
        cardView4 = v.findViewById(R.id.card_view_4);
        cardView5 = v.findViewById(R.id.card_view_5);

        songCover1 = v.findViewById(R.id.song_cover_imageview1);
        songCover2 = v.findViewById(R.id.song_cover_imageview2);
        songCover3 = v.findViewById(R.id.song_cover_imageview3);
        songCover4 = v.findViewById(R.id.song_cover_imageview4);
        songCover5 = v.findViewById(R.id.song_cover_imageview5);

        songTitle1 = v.findViewById(R.id.song_title_textview1);
        songTitle2 = v.findViewById(R.id.song_title_textview2);
        songTitle3 = v.findViewById(R.id.song_title_textview3);
        songTitle4 = v.findViewById(R.id.song_title_textview4);
        songTitle5 = v.findViewById(R.id.song_title_textview5);

        songSubtitle1 = v.findViewById(R.id.song_subtitle_textview1);
        songSubtitle2 = v.findViewById(R.id.song_subtitle_textview2);
        songSubtitle3 = v.findViewById(R.id.song_subtitle_textview3);
        songSubtitle4 = v.findViewById(R.id.song_subtitle_textview4);
        songSubtitle5 = v.findViewById(R.id.song_subtitle_textview5);

        callImageButton = v.findViewById(R.id.call_img_view);
        chatImageButton = v.findViewById(R.id.chat_img_view);
        playPauseImageButton = v.findViewById(R.id.play_pause_in_radio_img_view);
        snoozeImageButton = v.findViewById(R.id.snooze_img_view);
        settingsImageButton = v.findViewById(R.id.settings_img_view);
        // mainLL anchors the song snackbar, while the other snackbars anchor to the now-on-air
        // cover.
        mainLL = v.findViewById(R.id.fragment_radio_mailLL);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // This is the same preferences file that setTimer and cancelTimer write, so the snooze
        // button reads the end time they store.
        if(getActivity() != null)
            sp = getActivity().getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);

        // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
        // call.
        callImageButton.setOnClickListener(view -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), getDialogStyle());
            builder.setTitle("Звонок в студию");
            builder.setMessage("\n Позвонить по номеру \n + 7 495 728 71 71? \n");

            builder.setPositiveButton("Позвонить", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+74957287171"));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        });

        chatImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch below matches on these labels, so renaming one here needs the same
                // change in its case.
                final String[] filterArray = new String[4];
                filterArray[0] = "WhatsApp";
                filterArray[1] = "Viber";
                filterArray[2] = "ВКонтакте";
                filterArray[3] = "СМС";

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), getDialogStyle());
                builder.setTitle("Сообщение в студию");
                builder.setItems(filterArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (filterArray[which]){
                            case "WhatsApp":
                                // The app's presence is checked with getPackageInfo.
                                // NameNotFoundException leaves info null, which sends the user to
                                // the store page instead of a send intent with no target.
                                PackageInfo info = null;
                                PackageManager pm = getActivity().getPackageManager();
                                try {
                                    info = pm.getPackageInfo("com.whatsapp", 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                if (info != null) {
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setPackage("com.whatsapp");
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Маяк ");
                                    getContext().startActivity(sendIntent);
                                } else {
                                    String url = "https://play.google.com/store/apps/details?id=com.whatsapp";
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(i);
                                }
                                break;
                            case "Viber":
                                PackageInfo info2 = null;
                                PackageManager pm2 = getActivity().getPackageManager();
                                try {
                                    info2 = pm2.getPackageInfo("com.viber.voip", 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                                if (info2 != null) {
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setPackage("com.viber.voip");
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                                    getActivity().startActivity(sendIntent);
                                } else {
                                    String url = "https://play.google.com/store/apps/details?id=com.viber.voip";
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(i);
                                }
                                break;
                            case "ВКонтакте":
                                // This choice opens a web link and needs no installed-package
                                // check.
                                String url = "https://vk.me/mayakfm";
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                break;
                            case "СМС":
                                // The sms: URI together with the sms_body extra pre-fills both the
                                // recipient and the text in the messaging app.
                                Intent sendIntentSMS = new Intent(Intent.ACTION_VIEW);
                                sendIntentSMS.setData(Uri.parse("sms:5533"));
                                sendIntentSMS.putExtra("sms_body", "Маяк ");
                                startActivity(sendIntentSMS);
                                break;
                        }
                    }
                });
                builder.show();

            }
        });

        playPauseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a controller, the flag decides the action. Before playing, service status 2
                // causes a stop first. The status is then set to 1 before play, because the
                // callback ignores states unless the status is 1.
                if (mediaController != null) {
                    if (playing) {
                        mediaController.getTransportControls().stop();
                    } else {
                        if (App.getServiceStatus() == 2) mediaController.getTransportControls().stop();
                        App.setServiceStatus(1);
                        mediaController.getTransportControls().play();
                    }
                } else {
                    // Without a controller there is no usable session. The click rebinds and
                    // reports failure, so the user has to press again once onServiceConnected has
                    // set a new controller.
                    if (getActivity() != null) {
                        getActivity().bindService(new Intent(getActivity(), PlayPodcastService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                        mIsBound = true;
                        playing = false;
                        playPauseImageButton.setImageResource(R.drawable.round_play_circle_filled_24);
                        Snackbar.make(nowInAirCover, "Не удалось запустить эфир. Повторите попытку", Snackbar.LENGTH_SHORT)
                                .setAction("Найти", null).show();
                    }
                }
            }
        });

        snoozeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end time is stored as milliseconds in text form; empty means no timer was
                // set or it was cancelled.
                String prefTimerString = sp.getString ("NightTimer","");
                if(prefTimerString.equals("")) {
                    CreateNightTimerDialog();
                }else {
                    long prefTimerLong = Long.parseLong(prefTimerString);
                    long diff = prefTimerLong - System.currentTimeMillis();

                    // A past end time counts as no timer and offers a new one. For example, an end
                    // time 30 minutes ahead gives a diff of 1800000 ms and opens the status
                    // dialog.
                    if (diff < 0) {
                        CreateNightTimerDialog();

                    } else {
                        // toMinutes truncates, so 119999 ms left shows as 1 min.
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                        MaterialAlertDialogBuilder builder =  new MaterialAlertDialogBuilder(getContext(), getDialogStyle());
                        builder.setMessage("Осталось " + String.valueOf(minutes) + " мин.")
                                .setTitle("Таймер сна")
                                .setNeutralButton("+10 мин.", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Ten minutes (600000 ms) are added to the stored end
                                        // time, not to the current time, and setTimer replaces
                                        // both the alarm and the saved value. For example, 5
                                        // minutes left becomes 15.
                                        setTimer(getContext(), Long.valueOf(sp.getString("NightTimer", "")) + (60 * 1000 * 10));
                                        //+ 10 minutes
                                        Snackbar.make(nowInAirCover, "Добавлено 10 минут", Snackbar.LENGTH_LONG)
                                                .setAction("ок", null).show();
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Отключить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancels the alarm and clears the stored end time to
                                        // empty, so the next snooze click opens the choice dialog.
                                        cancelTimer(getContext());
                                        Snackbar.make(nowInAirCover, "Таймер отключен", Snackbar.LENGTH_LONG)
                                                .setAction("ок", null).show();
                                        dialog.cancel();
                                    }
                                });
                        builder.show();
                    }
            }
            }
        });

        settingsImageButton.setOnClickListener(view -> {
            if(getActivity() != null) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Offers four durations and sets the alarm that many minutes from now. The switch matches on
     * the labels in filterArray, so each label and its case must change together.
     */
    private void CreateNightTimerDialog(){
        if(getContext() !=  null) {
            final String[] filterArray = new String[4];
            filterArray[0] = "20 мин";
            filterArray[1] = "40 мин";
            filterArray[2] = "60 мин";
            filterArray[3] = "90 мин";

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), getDialogStyle());
            builder.setTitle("Таймер сна")
                    .setItems(filterArray, (dialog, which) -> {
                        switch(filterArray[which]){
                            case "20 мин":
                                // 20 * 60 * 1000 is 1200000 ms. Even 90 minutes, 5400000 ms, fits
                                // well inside int range before it is widened to long.
                                setTimer(getContext(), System.currentTimeMillis() + (20 * 60 * 1000));
                                Snackbar.make(nowInAirCover, "Отключение через 20 минут", Snackbar.LENGTH_LONG)
                                        .setAction("ок", null).show();
                                break;
                            case "40 мин":
                                setTimer(getContext(), System.currentTimeMillis() + (40 * 60 * 1000));
                                Snackbar.make(nowInAirCover, "Отключение через 40 минут", Snackbar.LENGTH_LONG)
                                        .setAction("ок", null).show();
                                break;
                            case "60 мин":
                                setTimer(getContext(), System.currentTimeMillis() + (60 * 60 * 1000));
                                Snackbar.make(nowInAirCover, "Отключение через 60 минут", Snackbar.LENGTH_LONG)
                                        .setAction("ок", null).show();
                                break;
                            case "90 мин":
                                setTimer(getContext(), System.currentTimeMillis() + (90 * 60 * 1000));
                                Snackbar.make(nowInAirCover, "Отключение через 90 минут", Snackbar.LENGTH_LONG)
                                        .setAction("ок", null).show();
                                break;
                        }
                    });
            builder.show();
        }
    }

    /**
     * Maps the stored theme mode to a dialog style. The exact value light, a missing key or
     * missing preferences give the light style; any other value gives dark.
     */
    private int getDialogStyle() {
        if(sp != null) {
            if (sp.getString("theme_mode_in_sp", "light").equals("light"))
                return R.style.AlertDialogLight;
            else return R.style.AlertDialogDark;
        }else return R.style.AlertDialogLight;
    }

    /**
     * Schedules the NightTimer broadcast at the absolute wall-clock time timer, using RTC so the
     * alarm does not wake the device. It also saves that time as text for the snooze dialog. A
     * PendingIntent with the same component and request code 0 replaces any alarm already set, so
     * calling this again moves the timer.
     */
    private void setTimer(Context context, long timer) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NightTimer.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        am.set(AlarmManager.RTC, timer, pendingIntent);
        SharedPreferences timerPref = context.getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = timerPref.edit();
        editor.putString("NightTimer", String.valueOf(timer));
        editor.apply();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timer);
    }

    /**
     * Builds a PendingIntent equal to the one setTimer uses, with the same component and request
     * code 0. That equality is what lets AlarmManager find and cancel the alarm.
     */
    private void cancelTimer(Context context) {
        Intent intent = new Intent(context, NightTimer.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        SharedPreferences timerPref = context.getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = timerPref.edit();
        editor.putString("NightTimer", "");
        editor.apply();
    }

    /**
     * Draws App's cached data at once, then starts polling and binds the player service. Any
     * earlier timer is cancelled first so two pollers never run together.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateViewElementsFromApp();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // The task runs with no initial delay and then every 10000 ms. A cancelled Timer cannot be
        // reused, which is why every start makes a new Timer and a new task.
        getRadioInfoTimerTask = new GetRadioInfoTimerTask();
        //запуск таймера
        mTimer.schedule(getRadioInfoTimerTask, 0, 10000);

        //Player Service
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Builds a controller from the service's session token, registers the callback,
                // then calls it once with the current state so the button matches playback at
                // once. Any failure leaves the controller null, which the play button handles by
                // rebinding.
                playerServiceBinder = (PlayPodcastService.PlayerServiceBinder) iBinder;
                try {
                    mediaController = new MediaControllerCompat(getActivity(), playerServiceBinder.getMediaSessionToken());
                    mediaController.registerCallback(callback);
                    callback.onPlaybackStateChanged(mediaController.getPlaybackState());
                } catch (Exception e) {
                    mediaController = null;
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                playerServiceBinder = null;
                if (mediaController != null) {
                    mediaController.unregisterCallback(callback);
                    mediaController = null;
                }
            }
        };

        if(getActivity() != null) {
            // BIND_AUTO_CREATE starts the service if needed. The callback is assigned below, after
            // bindService, and onServiceConnected uses it; this relies on connection callbacks
            // arriving on the main thread after onStart returns.
            getActivity().bindService(new Intent(getActivity(), PlayPodcastService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }

        callback = new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {

                // States are applied only when the service status is 1; otherwise playing is
                // cleared and the icon and bar are left as they are. A null state also clears
                // playing without touching the views.
                if(App.getServiceStatus() == 1) {
                    if(state == null) {
                        playing = false;
                        return;
                    }
                    // Stopped and paused show the play icon, and error also shows a snackbar.
                    // Buffering shows the pause icon with an indeterminate bar, and playing shows
                    // pause with a determinate bar. Other states change nothing.
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                            playing = false;
                            showProgressBar.setIndeterminate(false);
                            playPauseImageButton.setImageResource(R.drawable.round_play_circle_filled_24);
                            break;
                        case PlaybackStateCompat.STATE_ERROR:
                            playing = false;
                            showProgressBar.setIndeterminate(false);
                            playPauseImageButton.setImageResource(R.drawable.round_play_circle_filled_24);
                            Snackbar.make(nowInAirCover, "Не удалось запустить эфир. Повторите попытку", Snackbar.LENGTH_SHORT)
                                    .setAction("Найти", null).show();
                            break;
                        case PlaybackStateCompat.STATE_BUFFERING:
                            playing = true;
                            showProgressBar.setIndeterminate(true);
                            playPauseImageButton.setImageResource(R.drawable.round_pause_circle_filled_24);
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            playing = true;
                            showProgressBar.setIndeterminate(false);
                            playPauseImageButton.setImageResource(R.drawable.round_pause_circle_filled_24);

                            break;

                    }
                }else playing = false;

            }
        };
    }

    /**
     * An inner class, so the response listener can reach the fragment's views and its redraw
     * method. Each run only queues a request; Volley delivers the response on the main thread,
     * where parsing and redrawing happen.
     */
    class GetRadioInfoTimerTask extends TimerTask {
        @Override
        public void run() {
            // The error listener is empty, so a failed poll leaves App's data as it was until the
            // next tick 10 seconds later.
            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    "https://radio-api.example/mayak_api_v3/radio_in_air.json",
                    response -> {
                        Log.d("get data", response);

                        try {
                            // Each field is checked with isNull, which is true for both a missing
                            // key and JSON null. A missing value is replaced with a default: empty
                            // text for optional strings, a load-failure title for the show, or 10
                            // and 10 for the progress values.
                            JSONObject jObject = new JSONObject(response);

                            if(!jObject.isNull("now_in_air_title"))
                                App.setNowInAirTitle(jObject.getString("now_in_air_title"));
                            else App.setNowInAirTitle("Не удалось загрузить данные");

                            if(!jObject.isNull("now_in_air_subtitle"))
                                App.setNowInAirSubtitle(jObject.getString("now_in_air_subtitle"));
                            else App.setNowInAirSubtitle("");

                            if(!jObject.isNull("show_progress") && !jObject.isNull("show_max")) {
                                App.setShowProgress(jObject.getInt("show_progress"));
                                App.setShowMax(jObject.getInt("show_max"));
                            } else {
                                App.setShowProgress(10);
                                App.setShowMax(10);
                            }

                            if(!jObject.isNull("header_image_mobile"))
                                App.setNowInAirCoverLink(jObject.getString("header_image_mobile"));
                            else App.setNowInAirCoverLink("null");

                            if(!jObject.isNull("next_in_air_title")){
                                App.setNextInAirTitle(jObject.getString("next_in_air_title"));
                            } else App.setNextInAirTitle("");

                            if(!jObject.isNull("next_in_air_time"))
                                App.setNextInAirTime(jObject.getString("next_in_air_time"));
                            else App.setNextInAirTime("");

                            // The content description is built from this poll's next-in-air title
                            // and time, once both are stored.
                            if(!jObject.isNull("next_in_air_title"))
                                nextInAirLL.setContentDescription("Далее в эфире. " + App.getNextInAirTitle() + ". Начало в " + App.getNextInAirTime());

                            if(!jObject.isNull("next_in_air_image"))
                                App.setNextInAirCoverLink(jObject.getString("next_in_air_image"));
                            else App.setNextInAirCoverLink("null");

                            // getJSONArray throws if songs is missing, before the list is cleared,
                            // so the old songs stay. A bad song entry throws partway through the
                            // loop, leaving only the songs parsed before it. In both cases the
                            // catch falls through to the redraw.
                            JSONArray jSongsArray = jObject.getJSONArray("songs");

                            // The list is cleared and refilled in place, and the card click
                            // listeners read this same list.
                            App.getSongItems().clear();

                            for (int i = 0; i < jSongsArray.length(); i++) {

                                JSONObject song = jSongsArray.getJSONObject(i);

                                SongItem item = new SongItem(song.getString("song_title"),
                                        song.getString("song_subtitle"), "",
                                        song.getString("song_cover"),
                                        song.getString("status"));

                                App.getSongItems().add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after the catch as well, so a partly parsed response is still
                        // drawn.
                        updateViewElementsFromApp();

                    }, error -> {

            });
            stringRequest.setTag(TAG);
            MySingleton.getInstance(getContext()).addToRequestQueue(stringRequest);
        }
    }

    /**
     * Stops polling for good and releases the session and the binding if onStop has not already
     * done so. Timer.cancel prevents future runs but does not interrupt a run already in progress.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        //Player Service

        playerServiceBinder = null;
        if (mediaController != null) {
            mediaController.unregisterCallback(callback);
            mediaController = null;
        }
        if (getActivity() != null && mIsBound) {
            getActivity().unbindService(serviceConnection);
            mIsBound = false;
        }
    }
}
