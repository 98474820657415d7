/*
 * Shows one tutorial screen for the Yo button: a title, a text body and a looping video. The
 * factory packs the three strings into the fragment's argument bundle, onCreate copies them into
 * fields, and onCreateView inflates the layout, fills the two text views and starts the video from
 * the stored path. Playback is started again in onResume once the view exists.
 */
package com.evlaria.link.fragments.intro.yo;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;

/**
 * YoTutorialPlayFragment
 *
 * This fragment display tutorial for using Yo Button
 *
 */
public class YoTutorialPlayFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them;
     * changing a key on one side only leaves that field null.
     */
    private static final String YO_TUTORIAL_TITLE = "string_title";
    private static final String YO_TUTORIAL_CONTENT = "string_content";
    private static final String YO_TUTORIAL_PATH_VIDEO = "string_path_video";

    private String title;
    private String content;
    private String pathVideo;
    private TypefaceTextView tvTitle;
    private TypefaceTextView tvContent;
    private VideoView vvPlayTutorial;

    /**
     * Factory method used for instantiations this class
     */
    public static YoTutorialPlayFragment newInstance(final String title, final String content, final String pathVideo) {
        YoTutorialPlayFragment fragment = new YoTutorialPlayFragment();
        Bundle args = new Bundle();
        args.putString(YO_TUTORIAL_TITLE, title);
        args.putString(YO_TUTORIAL_CONTENT, content);
        args.putString(YO_TUTORIAL_PATH_VIDEO, pathVideo);
        // The values go into the arguments rather than constructor parameters so they survive when
        // the system recreates the fragment through the empty public constructor.
        fragment.setArguments(args);
        return fragment;
    }

    public YoTutorialPlayFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(YO_TUTORIAL_TITLE);
            content = getArguments().getString(YO_TUTORIAL_CONTENT);
            pathVideo = getArguments().getString(YO_TUTORIAL_PATH_VIDEO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_yo_tutorial_play, container, false);
        tvTitle = (TypefaceTextView) view.findViewById(R.id.fragment_yo_tutorial_play_text_view_title);
        tvContent = (TypefaceTextView) view.findViewById(R.id.fragment_yo_tutorial_play_text_view_content);
        vvPlayTutorial = (VideoView) view.findViewById(R.id.fragment_yo_tutorial_play_video_view_play);

        tvTitle.setText(title);
        tvContent.setText(content);
        vvPlayTutorial.setVideoURI(Uri.parse(pathVideo));

        vvPlayTutorial
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Looping can only be set here because the MediaPlayer is handed over in
                        // this callback; after that the video repeats for as long as the view
                        // plays it.
                        mp.setLooping(true);
                    }
                });
        vvPlayTutorial.start();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback when the fragment returns to the foreground; the check skips this if
        // onCreateView has not yet set the field.
        if (vvPlayTutorial != null) {
            vvPlayTutorial.start();
        }
    }

}
