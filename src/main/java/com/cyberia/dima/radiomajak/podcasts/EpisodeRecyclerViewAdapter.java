/*
 * Lists the episodes of one podcast and turns taps on a row into playback, a download or a share.
 * setEpisodeList replaces the backing list and refreshes it, and onBindViewHolder renders the
 * title and announcement as HTML plus the formatted date and duration. The holder's click handler
 * looks the episode up by binding position. It then takes one of three paths: it hands the whole
 * list and the tapped index to the shared App state and restarts the player through
 * PlayerActivity's media controller, queues a system download once storage permission is held, or
 * sends a text share. The context is cast to Activity for permission calls, so it must be one.
 */
package com.cyberia.dima.radiomajak.podcasts;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyberia.dima.radiomajak.App;
import com.cyberia.dima.radiomajak.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EpisodeRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * The only view type; getItemViewType returns it for every position.
     */
    private static final int EPISODE_ITEM = 1;
    private final List<Episode> episodeItems = new ArrayList<>();
    Context mContext;
    /**
     * The podcast these episodes belong to; it is stored in App as the now-playing podcast when
     * playback starts.
     */
    PodcastItem currentPodcast;

    public EpisodeRecyclerViewAdapter(Context context, PodcastItem currentPodcast) {
        this.mContext = context;
        this.currentPodcast = currentPodcast;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.episode_recycler_item_view, parent, false);

        return new EpisodeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        Episode componentItem = episodeItems.get(position);


        EpisodeHolder episodeHolder = (EpisodeHolder) holder;

        // FROM_HTML_MODE_LEGACY needs API 24, so older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            episodeHolder.titleTextView.setText(Html.fromHtml(componentItem.getTitle(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            episodeHolder.titleTextView.setText(Html.fromHtml(componentItem.getTitle()));
        }

        // An empty announcement hides its view so it takes no space in the row; a recycled row
        // shows it again for the next announcement.
        if (componentItem.getAnons().equals("")) {
            episodeHolder.anonsTextView.setVisibility(View.GONE);
        } else {
            episodeHolder.anonsTextView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                episodeHolder.anonsTextView.setText(Html.fromHtml(componentItem.getAnons(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                episodeHolder.anonsTextView.setText(Html.fromHtml(componentItem.getAnons()));
            }
            // Lets links inside the HTML announcement respond to taps.
            episodeHolder.anonsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        episodeHolder.dateTextView.setText(componentItem.getHumanReadableDate());
        // The button text carries the rounded duration, for example "Слушать • 3мин.".
        episodeHolder.playButton.setText("Слушать • " + componentItem.getDuration());

    }

    @Override
    public int getItemCount() {
        return episodeItems.size();
    }

    /**
     * Replaces the contents rather than appending, so repeated calls do not duplicate episodes.
     * The list field is final and only its contents change.
     */
    public void setEpisodeList(Collection<Episode> episodeList) {
        this.episodeItems.clear();
        this.episodeItems.addAll(episodeList);

        notifyDataSetChanged();
    }

    /**
     * Every row uses the same layout, so onCreateViewHolder ignores viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return EPISODE_ITEM;
    }

    /**
     * Inner class so the click handler can reach episodeItems, mContext and currentPodcast.
     */
    private class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView titleTextView;
        private final TextView anonsTextView;
        private final TextView dateTextView;
        private final Button playButton;
        private final ImageView downloadButton;

        public EpisodeHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.title_textview_in_item);
            anonsTextView = itemView.findViewById(R.id.anons_textview_in_item);
            dateTextView = itemView.findViewById(R.id.date_textview_in_item);
            LinearLayout layoutView = itemView.findViewById(R.id.episode_main_LL);
            playButton = itemView.findViewById(R.id.play_btn_in_episode);
            ImageView shareBtn = itemView.findViewById(R.id.share_btn_in_episode_item);
            downloadButton = itemView.findViewById(R.id.download_btn_in_episode_item);

            // The whole row and the play button share the play action; share and download have
            // their own branches in onClick.
            layoutView.setOnClickListener(this);
            shareBtn.setOnClickListener(this);
            downloadButton.setOnClickListener(this);
            playButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is no longer bound to data, so the click is dropped.
            int position = getBindingAdapterPosition();

            if (position != RecyclerView.NO_POSITION) {
                Episode episodeItem = episodeItems.get(position);
                switch (v.getId()) {

                    case R.id.play_btn_in_episode:
                    case R.id.episode_main_LL:
                        // Copies the adapter's whole list into the shared App list and stores the
                        // tapped index. Stop is sent before the new podcast and service status are
                        // stored, and play is sent afterwards, so the controller gets a stop and
                        // then a fresh start. PlayerActivity.mediaController is read statically
                        // and dereferenced, so it must already be set.
                        App.getEpisodeItems().clear();
                        App.getEpisodeItems().addAll(episodeItems);
                        App.setCurrentPlayingEpisodeItem(position);

                        PlayerActivity.mediaController.getTransportControls().stop();
                        App.setNowPlayingPodcast(currentPodcast);
                        App.setServiceStatus(2);
                        PlayerActivity.mediaController.getTransportControls().play();

                        break;

                    case R.id.download_btn_in_episode_item:

                        // Without WRITE_EXTERNAL_STORAGE, no download is queued on this tap; the
                        // code only asks for the permission.
                        if (ContextCompat.checkSelfPermission(mContext,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // When the system says a rationale should be shown, a themed dialog
                            // explains the need first and only its positive button asks for the
                            // permission. Otherwise the request goes out directly.
                            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                SharedPreferences sharedPreferences = mContext.getSharedPreferences("radiomajak31073", Context.MODE_PRIVATE);
                                String themeModeFromSP = sharedPreferences.getString("theme_mode_in_sp", "light");

                                // The dialog style follows the same theme preference that
                                // NewsRecyclerViewAdapter reads, with light as the default.
                                int dialogTheme = R.style.AlertDialogLight;

                                switch (themeModeFromSP) {
                                    case "dark":
                                        dialogTheme = R.style.AlertDialogDark;
                                        break;
                                    case "light":
                                    default:
                                        break;
                                }

                                final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(
                                        mContext, dialogTheme);

                                builder.setTitle("Разрешение");
                                builder.setMessage("Чтобы скачивать подкасты Вам нужно разрешить приложению доступ к файлам на устройстве");
                                builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The result arrives in the host activity's
                                        // onRequestPermissionsResult under request code 56789, the
                                        // same code as the direct request below.
                                        ActivityCompat.requestPermissions(
                                                (Activity) mContext,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                56789);

                                    }
                                });
                                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Toast.makeText(mContext, "Вы запретили доступ к файлам. Загрузка не возможна", Toast.LENGTH_LONG).show();
                                    }
                                });

                                builder.setCancelable(true);
                                // Cancelling the dialog, which setCancelable allows, shows the
                                // same refusal toast as the negative button.
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Toast.makeText(mContext, "Вы запретили доступ к файлам. Загрузка не возможна",Toast.LENGTH_LONG).show();
                                    }
                                });

                                builder.show();

                            } else {
                                ActivityCompat.requestPermissions(
                                        (Activity) mContext,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        56789);

                            }

                        } else {


                            // The file name is the title with every # removed plus .mp3, so
                            // "Выпуск #12" becomes "Выпуск 12.mp3". The system DownloadManager
                            // does the transfer and shows a notification while it runs and after
                            // it completes.
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(episodeItem.getDownloadLink()));
                            request.setDescription(episodeItem.getAnons());
                            request.setTitle(episodeItem.getTitle());
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PODCASTS, episodeItem.getTitle().replace("#", "") + ".mp3");

                            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            manager.enqueue(request);

                            Toast.makeText(mContext, "Загрузка началась", Toast.LENGTH_SHORT).show();
                        }

                        break;

                    case R.id.share_btn_in_episode_item:

                        String message;

                        // The announcement line is left out when it is empty, so the shared text
                        // has no blank line. getListenLink supplies the link, so a stream shares
                        // its stream link.
                        if (episodeItem.getAnons().equals("")) {
                            message = episodeItem.getTitle()
                                    + "\n Слушать - " + episodeItem.getListenLink()
                                    + "\n Отправлено из Радио \"Маяк\" для Android";
                        } else {
                            message = episodeItem.getTitle()
                                    + "\n" + episodeItem.getAnons()
                                    + "\n Слушать - " + episodeItem.getListenLink()
                                    + "\n Отправлено из Радио \"Маяк\" для Android";
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        sendIntent.setType("text/plain");
                        // The chooser asks the user to pick the target app each time.
                        mContext.startActivity(Intent.createChooser(sendIntent, "Отправить этот выпуск"));

                        break;

                    default:

                        break;
                }
            }
        }
    }

}
