package com.evlaria.link.manager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.evlaria.link.models.Ringtone;

import java.io.IOException;

/**
 * Plays one ringtone of assets/ringtones at a time ("ring my phone", separation alerts).
 */
public class SoundManager {
    private static final String TAG = SoundManager.class.getSimpleName();
    private static final String DEFAULT_RINGTONE = "Callisto";
    private static SoundManager mInstance;

    private final Context context;
    private MediaPlayer player;
    private int remainingPlays;

    private SoundManager(Context context) {
        // Keeps the application context, so the singleton never holds on to the Activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SoundManager(context);
        }
        return mInstance;
    }

    public void playRingtone(Ringtone ringtone) {
        playRingtone(ringtone, 1);
    }

    /**
     * Plays the ringtone the given number of times in a row, unless stopped first; a ringtone
     * without a name plays Callisto.
     */
    public synchronized void playRingtone(Ringtone ringtone, int times) {
        // Releases any player still sounding first, so only one ringtone plays at a time.
        stopPlayRingtone();
        String name = ringtone != null && ringtone.getName() != null ? ringtone.getName() : DEFAULT_RINGTONE;
        String extension = ringtone != null && ringtone.getExtension() != null ? ringtone.getExtension() : "mp3";
        try (AssetFileDescriptor afd = context.getAssets().openFd("ringtones/" + name + "." + extension)) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (SoundManager.this) {
                        // Completions of a player that was already replaced or released are
                        // ignored. For times = 3 the sound plays, restarts twice, then stops;
                        // times of 1 or less stop after the first play.
                        if (mp == player && --remainingPlays > 0) {
                            mp.seekTo(0);
                            mp.start();
                        } else if (mp == player) {
                            stopPlayRingtone();
                        }
                    }
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
            // player and remainingPlays are set only after start succeeds; on an IOException they
            // keep the stopped state.
            player = mediaPlayer;
            remainingPlays = times;
        } catch (IOException e) {
            Log.e(TAG, "Cannot play ringtone " + name + " - e=" + e);
        }
    }

    public synchronized void stopPlayRingtone() {
        if (player != null) {
            player.release();
            player = null;
        }
        remainingPlays = 0;
    }
}
