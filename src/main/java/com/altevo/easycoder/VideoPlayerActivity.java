/*
 * Plays a lesson video with ExoPlayer and returns a completion result to the caller when the video
 * ends. The fields fullVideoName and domainUrl feed setVideoPath, which builds the stream URL in
 * path. initializePlayer then plays a cached file when one exists and streams path when none does.
 * It also applies the saved speed and subtitle settings and adds subtitles when those are enabled
 * or the media volume is zero. Every change of orientation, speed, subtitles or domain follows the
 * same order: setVideoPath when needed, then releasePlayer, then initializePlayer. releasePlayer
 * records the position and play state first, so the new player resumes where the old one stopped.
 * A landscape copy of a video uses the same name with an "l-" prefix.
 */
package com.altevo.easycoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;

import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoPlayerActivity extends AppCompatActivity{

    /**
     * videoName is the base name from the intent and is used for subtitles and the landscape
     * check. fullVideoName is the file actually played, with "l-" added in landscape.
     */
    String videoName = "";
    String title = "";
    String fullVideoName = "";
    String metadata = "";
    String codeLanguage;
    boolean isSilent = false;
    boolean isProject = false;
    boolean landScapeMode = false;
    String nextVideo = null;
    int moduleIndex;
    int lessonIndex;
    /**
     * Base of every video and subtitle URL. onPlayerError replaces it with the fallback domain
     * after a bad HTTP status.
     */
    String domainUrl = "https://videos-cdn.example/";

    protected ExoPlayer player;


    protected boolean shouldAutoPlay;
    private boolean playWhenReady;
    /**
     * currentWindow and playbackPosition are written by updateStartPosition and used by
     * initializePlayer to seek the new player.
     */
    private int currentWindow;
    private long playbackPosition;
    float speed;
    SharedPreferences sharedPref;
    /**
     * Created in initializePlayer and used by the settings tab listeners to save choices.
     */
    SharedPreferences.Editor editor;

    private static final String KEY_PLAY_WHEN_READY = "play_when_ready";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";

    private ProgressBar progressBar;
    Button reloadBtn;
    ImageView settingsIcon;
    ImageView rotateIcon;
    LinearLayout settingsMenu;
    TabLayout subsTabLayout;
    TabLayout speedTabLayout;
    /**
     * Streaming URL built by setVideoPath. It is used only when the video is not cached.
     */
    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isProject)
            setContentView(R.layout.activity_project_ui);
        else
            setContentView(R.layout.activity_video_player);

        //retrieve parameters passed via intent bundle
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            videoName = b.getString("video");
            fullVideoName = videoName;
            // Bundle.getInt returns 0 when the key is missing, so lessonIndex is -1 only if the
            // caller passes -1.
            moduleIndex = b.getInt("module");
            lessonIndex = b.getInt("lesson");
            if(b.containsKey("title"))
                title = b.getString("title");
            if(b.containsKey("next_video"))
                nextVideo = b.getString("next_video");
            if(b.containsKey("metadata"))
                metadata = b.getString("metadata");
        }
        // codeLanguage is fixed here, so every URL in this class takes the python branch.
        codeLanguage = "python";

        shouldAutoPlay = true;
        progressBar = findViewById(R.id.progress_bar);
        reloadBtn = findViewById(R.id.reloadBtn);
        settingsIcon = findViewById(R.id.icon_settings);
        settingsMenu = findViewById(R.id.settingsLayout);
        subsTabLayout = findViewById(R.id.subsTabLayout);
        speedTabLayout = findViewById(R.id.speedTabLayout);
        rotateIcon = findViewById(R.id.icon_rotate);
        rotateIcon.setVisibility(View.GONE);

        //check if landscape video is available based on orientation
        Thread checkThread = new Thread(() -> {
            String streamingUrl = domainUrl + "videos/";
            if (codeLanguage.equals("python"))
                streamingUrl = domainUrl+"videos/python/";

            try {
                URL url;
                HttpURLConnection urlConnection;
                url = new URL(streamingUrl+"l-"+videoName+".mp4");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("HEAD");

                // Only a 200 response shows the rotate icon. Other codes and IOExceptions leave it
                // hidden. View changes are posted with runOnUiThread because this code runs on a
                // worker thread.
                if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    //show rotate button
                    runOnUiThread(() -> {
                        rotateIcon.setVisibility(View.VISIBLE);
                        //set video orientation depend on device orientation
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            setLandScapeMode();
                    });
                }
                urlConnection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        // Builds path before the metadata checks, since most branches leave fullVideoName
        // unchanged.
        setVideoPath();

        //set screen orientation from metadata: landscape or 2orientations
        if(metadata.contains("landscape")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(metadata.contains("2orientations")){
            rotateIcon.setVisibility(View.VISIBLE);
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                landScapeMode = true;
                fullVideoName = "l-"+videoName;
                rotateIcon.setImageResource(R.drawable.rotate_from_landscape);
                setVideoPath();
            }
        }
        else if(metadata.trim().isEmpty() && !videoName.contains("hint-") && !videoName.contains("ans-")){
            //normal eazycoder lessons (no 2orientations), check for and load possible landscape mode
            checkThread.start();
        }

        // A fresh start plays from 0. A restored instance takes the values that
        // onSaveInstanceState stored under the KEY_ constants.
        if (savedInstanceState == null) {
            playWhenReady = true;
            currentWindow = 0;
            playbackPosition = 0;
        }
        else{
            playWhenReady = savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY);
            currentWindow = savedInstanceState.getInt(KEY_WINDOW);
            playbackPosition = savedInstanceState.getLong(KEY_POSITION);
            shouldAutoPlay = playWhenReady;
        }

        // Deletes the cached copy and recreates the activity, so the next initializePlayer finds
        // no file and streams from path.
        reloadBtn.setOnClickListener(view -> {
            CacheManager manager = new CacheManager();
            manager.removeVideo(getApplicationContext(), fullVideoName);
            recreate();
        });

        settingsIcon.setOnClickListener(view -> {
            if(settingsMenu.getVisibility() == View.GONE)
                settingsMenu.setVisibility(View.VISIBLE);
            else
                settingsMenu.setVisibility(View.GONE);
        });

        // The order matters: setVideoPath switches path to the other file, releasePlayer saves the
        // current position, and initializePlayer opens the new file at that position.
        rotateIcon.setOnClickListener(view -> {
            //invert the landScapeMode boolean
            if(landScapeMode){
                landScapeMode = false;
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                fullVideoName = videoName;
                rotateIcon.setImageResource(R.drawable.rotate_from_portrait);
            }
            else{
                landScapeMode = true;
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fullVideoName = "l-"+videoName;
                rotateIcon.setImageResource(R.drawable.rotate_from_landscape);
            }
            setVideoPath();
            releasePlayer();
            initializePlayer();
        });

        //custom player controller
        findViewById(R.id.exo_pause).setOnClickListener(view -> {
            player.pause();
            findViewById(R.id.exo_pause).setVisibility(View.GONE);
            findViewById(R.id.exo_play).setVisibility(View.VISIBLE);
        });

        findViewById(R.id.exo_play).setOnClickListener(view -> {
            player.play();
            findViewById(R.id.exo_play).setVisibility(View.GONE);
            findViewById(R.id.exo_pause).setVisibility(View.VISIBLE);
        });

        subsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Acts only while the menu is open. The menu is hidden before initializePlayer, so
                // that method's own selectTab calls do not write the setting again or restart the
                // player.
                if(settingsMenu.getVisibility() == View.VISIBLE){
                    switch(tab.getPosition()){
                        case 0:
                            editor.putBoolean("subtitle", true);
                            break;
                        case 1:
                            editor.putBoolean("subtitle", false);
                            break;
                    }
                    settingsMenu.setVisibility(View.GONE);
                    editor.commit();
                    //restart player
                    releasePlayer();
                    initializePlayer();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        speedTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(settingsMenu.getVisibility() == View.VISIBLE){
                    switch(tab.getPosition()){
                        case 0:
                            // Tabs 0 to 3 store the speeds 0.75, 1, 1.5 and 2. initializePlayer
                            // maps the stored value back to a tab.
                            editor.putFloat("videospeed", 0.75f);
                            break;
                        case 1:
                            editor.putFloat("videospeed", 1);
                            break;
                        case 2:
                            editor.putFloat("videospeed", 1.5f);
                            break;
                        case 3:
                            editor.putFloat("videospeed", 2);
                            break;
                    }
                    settingsMenu.setVisibility(View.GONE);
                    editor.commit();
                    //restart player
                    releasePlayer();
                    initializePlayer();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //automatically turn on subtitle if it is silent
        AudioManager manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        isSilent = manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;

        if(!title.isEmpty()){
            Toast msgToast = Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG);
            msgToast.show();
        }
    }


    /**
     * Builds a new player each time it is called, so the previous one must already be released.
     */
    protected void initializePlayer() {
        PlayerView playerView = findViewById(R.id.player_view);
        playerView.requestFocus();

        if(metadata.contains("2orientations"))
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.addListener(new PlayerEventListener());
        player.setPlayWhenReady(shouldAutoPlay);

        sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        //set the settings menu and video speed
        if(sharedPref.getBoolean("subtitle", false)){
            subsTabLayout.selectTab(subsTabLayout.getTabAt(0));
        }
        else{
            subsTabLayout.selectTab(subsTabLayout.getTabAt(1));
        }

        // The stored speed falls back to 1. For example, 0.75 selects tab 0, and any value above 1
        // other than 1.5 selects tab 3.
        speed = sharedPref.getFloat("videospeed", 1);
        if(speed < 1)
            speedTabLayout.selectTab(speedTabLayout.getTabAt(0));
        else if(speed == 1)
            speedTabLayout.selectTab(speedTabLayout.getTabAt(1));
        else if(speed == 1.5)
            speedTabLayout.selectTab(speedTabLayout.getTabAt(2));
        else //2x speed
            speedTabLayout.selectTab(speedTabLayout.getTabAt(3));

        PlaybackParameters playbackParameters;
        // Only the speed changes. The pitch factor stays at 1.
        playbackParameters =new PlaybackParameters(speed, 1f);
        player.setPlaybackParameters(playbackParameters);

        //check if video is cached to device
        CacheManager manager = new CacheManager();
        // Looks up the cache by fullVideoName, so portrait and landscape copies are cached
        // separately. With no file, the player streams path.
        File file = manager.searchForVideo(this, fullVideoName);
        Uri videoUri;
        if(file != null){
            videoUri = Uri.fromFile(file);
        }
        else{
            videoUri = Uri.parse(path);
        }

        //load the next lesson video to cache
        if(nextVideo != null && !landScapeMode){
            manager.addVideo(this, nextVideo);
        }

        Uri textUri;
        // Subtitles are named after videoName, so both orientations load the same track.
        if (codeLanguage.equals("python"))
            textUri = Uri.parse(domainUrl+"videos/python/subtitles/"+videoName+".srt");
        else
            textUri = Uri.parse(domainUrl+"videos/subtitles/"+videoName+".srt");

        MediaItem mediaItem;
        if(textUri != null && (sharedPref.getBoolean("subtitle", false) || isSilent))
        {
            MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(textUri)
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setLanguage("en")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build();

            mediaItem = new MediaItem.Builder().setUri(videoUri)
                    .setSubtitleConfigurations(ImmutableList.of(subtitle))
                    .build();

            // Captions are white text on a nearly opaque coloured background with no edge.
            CaptionStyleCompat captionStyle = new CaptionStyleCompat(Color.WHITE, Color.argb(235, 48, 63, 159), Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, null);
            playerView.getSubtitleView().setStyle(captionStyle);
        }
        else {
            mediaItem = new MediaItem.Builder().setUri(videoUri).build();
        }

        // currentWindow starts at 0 and is never C.INDEX_UNSET in this class, so the player always
        // seeks to the saved position.
        boolean haveStartPosition = currentWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(currentWindow, playbackPosition);
        }
        player.addMediaItem(mediaItem);
        player.prepare();
    }

    /**
     * Does nothing when there is no player, so the calls from onPause and then onStop release only
     * once. The position is read before release, and shouldAutoPlay carries the play or pause
     * state to the next player.
     */
    protected void releasePlayer() {
        if (player != null) {
            updateStartPosition();
            shouldAutoPlay = player.getPlayWhenReady();
            player.release();
            player = null;
        }
    }

    private class PlayerEventListener implements Player.Listener{
        @Override
        public void onPlaybackStateChanged(@Player.State int state) {
            switch(state){
                // While buffering, a reload button is offered next to the spinner. It is hidden
                // again once the player reaches ready or ended.
                case Player.STATE_BUFFERING:
                    progressBar.setVisibility(View.VISIBLE);
                    reloadBtn.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_READY:
                    progressBar.setVisibility(View.GONE);
                    reloadBtn.setVisibility(View.GONE);
                    break;
                case Player.STATE_IDLE:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_ENDED:
                    progressBar.setVisibility(View.GONE);
                    reloadBtn.setVisibility(View.GONE);
                    // A video that plays to the end reports the lesson as passed and closes the
                    // activity.
                    setAsComplete(true);
                    break;
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Only bad HTTP status errors are handled. The first one switches domainUrl to the
            // fallback domain, which comes from main_domain in the remote_config preferences, and
            // rebuilds the path and player. A second failure on the fallback releases the player
            // and stops there.
            if(error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS){
                //error occurred when trying to load video
                SharedPreferences remoteSharedPref = getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
                String mainDomain = remoteSharedPref.getString("main_domain", getString(R.string.defaultBackendDomain));

                String fallbackUrl = "https://"+mainDomain+"/ezcoder/";

                if(domainUrl.equals(fallbackUrl)){
                    releasePlayer();
                    progressBar.setVisibility(View.GONE);
                }else{
                    domainUrl = fallbackUrl;
                    setVideoPath();
                    releasePlayer();
                    initializePlayer();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Always creates the player. onResume then skips creation because player is already set.
        initializePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause without onStop, player is null, so it is rebuilt here.
        if (player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        releasePlayer();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // updateStartPosition does nothing once the player is released, and in that case the
        // fields still hold what releasePlayer saved.
        updateStartPosition();
        outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady);
        outState.putInt(KEY_WINDOW, currentWindow);
        outState.putLong(KEY_POSITION, playbackPosition);
        super.onSaveInstanceState(outState);
    }

    private void updateStartPosition() {
        if (player != null) {
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentMediaItemIndex();
            playWhenReady = player.getPlayWhenReady();
        }
    }

    /**
     * Called from the HEAD-check thread through runOnUiThread when a landscape copy exists and the
     * device is already landscape.
     */
    public void setLandScapeMode(){
        landScapeMode = true;
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        fullVideoName = "l-"+videoName;
        rotateIcon.setImageResource(R.drawable.rotate_from_landscape);
        setVideoPath();
        releasePlayer();
        initializePlayer();
    }

    /**
     * For example, videoName "intro" in landscape gives domainUrl + "videos/python/l-intro.mp4".
     */
    public void setVideoPath(){
        if (codeLanguage.equals("python"))
            path = domainUrl+"videos/python/"+fullVideoName+".mp4";
        else
            path = domainUrl+"videos/"+fullVideoName+".mp4";
    }

    public void setAsComplete(boolean pass){
        // A lessonIndex of -1 closes the activity without setting a result.
        if(lessonIndex != -1){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("module", moduleIndex);
            returnIntent.putExtra("lesson", lessonIndex);
            returnIntent.putExtra("pass", pass);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        finish();
    }
}
