package com.evlaria.link.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evlaria.link.R;
import com.evlaria.link.fragments.intro.ifttt.VideoTutorialChannelFragment;

/**
 * Plays the IFTTT channel or recipes tutorial video full screen; the video ends the screen.
 */
public class PlayVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        // Without the extra the channel video plays; any value other than CHANNEL_VIDEO picks the
        // recipes video.
        int video = getIntent().getIntExtra(VideoTutorialChannelFragment.INTENT_VIDEO,
                VideoTutorialChannelFragment.CHANNEL_VIDEO);
        int raw = video == VideoTutorialChannelFragment.CHANNEL_VIDEO
                ? R.raw.video_tutorial_channel : R.raw.video_tutorial_recipes;
        VideoView videoView = (VideoView) findViewById(R.id.activity_play_video_video_view);
        videoView.setMediaController(new MediaController(this));
        // Set before start, so the screen closes as soon as playback reaches its end.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // The android.resource URI addresses the raw resource by its numeric id within this
        // package.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + raw));
        videoView.start();
    }
}
