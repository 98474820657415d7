/*
 * Shows one step of a video tutorial, filling its title and text from the fragment arguments and
 * opening PlayVideoActivity when the play image is tapped. newInstance packs the step name, step
 * text and a video number into the arguments bundle. onCreateView reads the name and text back to
 * fill the labels, and the click handler reads the number again at tap time to choose which video
 * code to pass on.
 */
package com.evlaria.link.fragments.intro.ifttt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.ui.PlayVideoActivity;

public class VideoTutorialChannelFragment extends Fragment {

    /**
     * Argument keys: newInstance writes them, and onCreateView and the click handler read them
     * back.
     */
    private static final String STEP_NAME = "step_name";
    private static final String STEP_CONTENT = "step_content";
    private static final String NUM_PLAY_VIDEO = "num_play";
    /**
     * Extra key under which the chosen video code is sent to PlayVideoActivity; the click handler
     * only ever puts one of the two codes below there.
     */
    public static final String INTENT_VIDEO = "intent_video";
    public static final int CHANNEL_VIDEO = 0;
    public static final int RECIPES_VIDEO = 1;

    /**
     * View
     * */
    private TypefaceTextView tvStepName;
    private TypefaceTextView tvStepContent;
    private ImageView ivButtonPlayVideo;

    public VideoTutorialChannelFragment() {
        // Required empty public constructor
    }

    public static VideoTutorialChannelFragment newInstance(
            String stepName, String stepContent, int numVideo) {

        VideoTutorialChannelFragment fragment = new VideoTutorialChannelFragment();

        Bundle args = new Bundle();
        args.putString(STEP_NAME, stepName);
        args.putString(STEP_CONTENT, stepContent);
        args.putInt(NUM_PLAY_VIDEO, numVideo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_tutorial_channel, container, false);

        tvStepName = (TypefaceTextView) view.findViewById(R.id.fragment_video_tutorial_channel_text_view_step);
        tvStepContent = (TypefaceTextView) view.findViewById(R.id.fragment_video_tutorial_channel_text_view_content_video);
        ivButtonPlayVideo = (ImageView) view.findViewById(R.id.fragment_video_tutorial_channel_image_view_button_play_video);

        // getArguments() must be non-null here, so the fragment has to be built through
        // newInstance rather than the bare constructor.
        tvStepName.setText(getArguments().getString(STEP_NAME));
        tvStepContent.setText(getArguments().getString(STEP_CONTENT));

        ivButtonPlayVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an exact 0 selects the channel video. Any other number, say 1 or 7, falls
                // to the else branch and sends RECIPES_VIDEO.
                if (getArguments().getInt(NUM_PLAY_VIDEO) == CHANNEL_VIDEO) {
                    Intent intent = new Intent(view.getContext(), PlayVideoActivity.class);
                    intent.putExtra(INTENT_VIDEO, CHANNEL_VIDEO);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(view.getContext(), PlayVideoActivity.class);
                    intent.putExtra(INTENT_VIDEO, RECIPES_VIDEO);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

}
