/*
 * Drives an onboarding card in one of two modes, "music" or "selfie", taken from the arguments:
 * the mode picks the visible image strip, the texts and which outside app the button opens. In
 * music mode a strip of twelve icon views is filled in code. A Timer moves it one pixel every 20
 * ms, with each tick passed to the UI thread. Once the offset reaches scrollMax it jumps back to
 * startPositionScroll(), so the strip keeps turning. destroyTimerTask stops the timer in selfie
 * mode and when the view is torn down.
 */
package com.evlaria.link.fragments.intro.improvement;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.link.R;

import java.util.Timer;
import java.util.TimerTask;

public class MusicCardFragment extends Fragment {

    private TextView tvContent;
    private RelativeLayout rlButtonOpenApp;
    private TextView tvButtonOpenApp;

    private LinearLayout llMusicCardScroll;
    private LinearLayout llSelfieCardScroll;
    private HorizontalScrollView hsvImage;

    /**
     * Mode from the arguments. onResume and the button handler switch on it, so it must be
     * non-null; a value other than "music" or "selfie" matches no case and changes nothing.
     */
    private String currentMode;
    private int marginStartEnd;
    /**
     * scrollMax is the offset at which the strip wraps; the global-layout listener fills it in,
     * and it stays 0 before that.
     */
    private int scrollPos = 0;
    private int scrollMax;
    private int widthOfFragment;

    /**
     * Both are null while no auto-scrolling runs. destroyTimerTask resets them to null so
     * startAutoScrolling can build a fresh pair, since a cancelled Timer cannot schedule again.
     */
    private Timer scrollTimer = null;
    private TimerTask scrollerSchedule = null;

    /**
     * Twelve entries: the same six icons twice in the same order. startPositionScroll() multiplies
     * by 6, the length of one run.
     */
    private int[] mListID = {
            R.drawable.ic_music_remote_onboarding_qq,
            R.drawable.ic_music_remote_onboarding_soundcloud,
            R.drawable.ic_music_remote_onboarding_play_music,
            R.drawable.ic_music_remote_onboarding_spotify,
            R.drawable.ic_music_remote_onboarding_xiami,
            R.drawable.ic_music_remote_onboarding_podcast,
            R.drawable.ic_music_remote_onboarding_qq,
            R.drawable.ic_music_remote_onboarding_soundcloud,
            R.drawable.ic_music_remote_onboarding_play_music,
            R.drawable.ic_music_remote_onboarding_spotify,
            R.drawable.ic_music_remote_onboarding_xiami,
            R.drawable.ic_music_remote_onboarding_podcast,
    };

    public MusicCardFragment(){}

    public static MusicCardFragment newInstance(String mode) {
        MusicCardFragment musicCardFragment = new MusicCardFragment();

        Bundle args = new Bundle();
        args.putString("mode", mode);
        musicCardFragment.setArguments(args);

        return musicCardFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_card, container, false);

        llMusicCardScroll = (LinearLayout) view.findViewById(R.id.fragment_music_card_linear_music_card);
        llSelfieCardScroll = (LinearLayout) view.findViewById(R.id.fragment_music_card_linear_selfie_card);
        tvContent = (TextView) view.findViewById(R.id.fragment_music_card_text_view_content);
        tvButtonOpenApp = (TextView) view.findViewById(R.id.fragment_music_card_text_view_open_app);
        rlButtonOpenApp = (RelativeLayout) view.findViewById(R.id.fragment_music_card_relative_layout_open_app);
        hsvImage = (HorizontalScrollView) view.findViewById(R.id.fragment_music_card_horizontal_scroll_view_image);

        rlButtonOpenApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (currentMode) {
                    case "music":
                        try {
                            Intent openMusicApp = new Intent("android.intent.action.MUSIC_PLAYER");
                            openMusicApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(openMusicApp);
                        } catch (ActivityNotFoundException p) {
                            Log.d("MusicCardFragment", "Button Open Music App");
                        }
                        break;
                    case "selfie":
                        try {
                            Intent openCamera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                            openCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(openCamera);
                        } catch (ActivityNotFoundException p) {
                            Log.d("MusicCardFragment", "Button Open camera App");
                        }
                        break;
                }
            }
        });

        // Both dimensions are read before addImagesToView, which uses marginStartEnd as each
        // icon's right margin.
        currentMode = getArguments().getString("mode");
        widthOfFragment = (int) getResources().getDimension(R.dimen.fragment_music_card_width_relative_layout_fragment);
        marginStartEnd = (int) getResources().getDimension(R.dimen.fragment_music_card_margin_start_end_item_image_scroll_view);

        addImagesToView(view);

        llMusicCardScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed so this runs once, after the strip is measured. Example:
                // strip width 1500 and fragment width 300 give scrollMax = 1500 - 300 - 10 = 1190.
                llMusicCardScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollMax = llMusicCardScroll.getWidth() - widthOfFragment - 10;
                startAutoScrolling();
            }
        });

        hsvImage.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Covers any scroll, including a manual drag: as soon as the offset reaches
                // scrollMax it is put back to the start position.
                if(hsvImage.getScrollX() >= scrollMax) {
                    hsvImage.scrollTo(startPositionScroll(), 0);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        switch (currentMode) {
            case "music":
                llMusicCardScroll.setVisibility(View.VISIBLE);
                llSelfieCardScroll.setVisibility(View.GONE);
                tvContent.setText(R.string.fragment_music_card_content);
                tvButtonOpenApp.setText(R.string.fragment_music_card_button_open_music_app);
                break;
            case "selfie":
                llMusicCardScroll.setVisibility(View.GONE);
                llSelfieCardScroll.setVisibility(View.VISIBLE);
                // The music strip is hidden in this mode, so any running scroll timer is
                // cancelled.
                destroyTimerTask();
                tvContent.setText(R.string.fragment_music_card_content_camera);
                tvButtonOpenApp.setText(R.string.fragment_music_card_button_open_camera_app);
                break;
        }
    }

    public void addImagesToView (View view) {
        for (int i = 0; i < mListID.length; i++) {
            ImageView img = new ImageView(view.getContext());
            img.setBackgroundResource(mListID[i]);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(0, 0, marginStartEnd, 0);
            img.setLayoutParams(layoutParams);
            llMusicCardScroll.addView(img);
        }
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled before the views go, so no later tick calls moveScrollView on a
        // discarded layout.
        destroyTimerTask();
        super.onDestroyView();
    }

    public void startAutoScrolling() {
        // Does nothing while a timer exists, so repeated calls never start a second ticker.
        if (scrollTimer == null) {
            scrollTimer = new Timer();

            if (scrollerSchedule != null) {
                scrollerSchedule.cancel();
                scrollerSchedule = null;
            }

            scrollerSchedule = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the timer's own thread, so view work is posted to the
                    // UI thread. It is skipped while the fragment is detached and getActivity()
                    // returns null.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                moveScrollView();
                            }
                        });
                    }
                }
            };
            // The first tick comes after 20 ms, then one every 20 ms; at one pixel per tick this
            // is about 50 px per second.
            scrollTimer.schedule(scrollerSchedule, 20, 20);
        }
    }

    public void moveScrollView () {
        // Steps from the live offset, not from scrollPos. Example: offset 1189 gives 1190, which
        // meets scrollMax 1190 and is replaced by startPositionScroll().
        scrollPos = hsvImage.getScrollX() + 1;

        if (scrollPos >= scrollMax) {
            scrollPos = startPositionScroll();
        }

        hsvImage.scrollTo(scrollPos, 0);
    }

    private int startPositionScroll() {
        // Six times the strip height plus icon margin, minus the fragment width. Example: height
        // 120, margin 16 and width 300 give (120 + 16) * 6 - 300 = 516.
        return (llMusicCardScroll.getHeight() + marginStartEnd) * 6 - widthOfFragment;
    }

    private void destroyTimerTask () {
        if(scrollerSchedule != null) {
            scrollerSchedule.cancel();
        }
        if(scrollTimer != null) {
            scrollTimer.cancel();
        }
        scrollerSchedule = null;
        scrollTimer = null;
    }

}
