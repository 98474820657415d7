package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.evlaria.link.R;
import com.evlaria.link.fragments.intro.ifttt.VideoTutorialChannelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Robolectric runs the activity on the JVM. ShadowVideoView only records the URI and the playback
 * state it was given, and decodes no media.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    @Test
    public void playsTheVideoItWasStartedForAndEndsWithIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                .putExtra(VideoTutorialChannelFragment.INTENT_VIDEO, VideoTutorialChannelFragment.RECIPES_VIDEO);
        PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();

        VideoView video = (VideoView) activity.findViewById(R.id.activity_play_video_video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("android.resource://com.evlaria.link/" + R.raw.video_tutorial_recipes, shadow.getVideoURIString());
        // START is the state the shadow records once start() has been called, so the video must
        // begin during setup with no user tap.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // Calling the registered listener directly ends playback. It passes no MediaPlayer, so the
        // activity's listener has to tolerate a null argument or this throws.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
