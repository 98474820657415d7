/*
 * Runs the slide-in and slide-out animations of an intro page over three images and two text
 * views. onCreateView inflates the page and keeps those views in fields. initFragment and
 * desFragment each load four animations on first use, cache them per direction, and start them
 * with delays rising in 200 ms steps. Both methods rely on onCreateView having already filled the
 * fields.
 */
package com.evlaria.link.fragments.intro;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlaria.link.R;

public class MusicFragment extends Fragment {

    private ImageView ivBigImage, ivNormalImage, ivSmallImage;
    private TextView tvFragmentName,tvFragmentContent;
    /**
     * Per-direction caches of four animations. Each is null until its method first runs while the
     * fragment is attached.
     */
    private Animation[] animationsIn, animationsDes;

    public MusicFragment() {
    }

    public void initFragment(Context context) {
        if(isAdded()){
            // After the first call the cached array is returned as is, so the context passed later
            // is not used.
            Animation[] animations = animationsIn != null ? animationsIn: new Animation[4];
            if (animationsIn == null) {
                Animation tempAnimationSmall = AnimationUtils.loadAnimation(context, R.anim.move_up);
                // Delays run 200, 400, 600 and 800 ms. The big image leads at 200 ms and the text
                // arrives last at 800 ms, 600 ms after the first view.
                tempAnimationSmall.setStartOffset(200);
                Animation tempAnimationSmall2 = AnimationUtils.loadAnimation(context, R.anim.move_up);
                tempAnimationSmall2.setStartOffset(400);
                Animation tempAnimation = AnimationUtils.loadAnimation(context, R.anim.move_up);
                tempAnimation.setStartOffset(600);
                Animation tempAnimationBig = AnimationUtils.loadAnimation(context, R.anim.move_up);
                tempAnimationBig.setStartOffset(800);
                animations[0] = tempAnimationSmall;
                animations[1] = tempAnimationSmall2;
                animations[2] = tempAnimation;
                animations[3] = tempAnimationBig;
                animationsIn = animations;
            }
            ivBigImage.startAnimation(animations[0]);
            ivNormalImage.startAnimation(animations[1]);
            ivSmallImage.startAnimation(animations[2]);
            tvFragmentName.startAnimation(animations[3]);
            // Both text views receive slot 3, the same object, so they slide in at the same
            // moment.
            tvFragmentContent.startAnimation(animations[3]);
        }else {
            // If the fragment is not attached, the only effect is a log line with the big image
            // field or NULL.
            Log.e("___" + this, ivBigImage!=null? ivBigImage.toString():"NULL");
        }

    }

    public void desFragment(Context context) {
        // Same structure as initFragment, but with move_down and its own cache. Nothing is logged
        // when the fragment is unattached.
        if(isAdded()){
            Animation[] animations = animationsDes != null ? animationsDes: new Animation[4];
            if (animationsDes == null) {
                Animation tempAnimationSmall = AnimationUtils.loadAnimation(context, R.anim.move_down);
                tempAnimationSmall.setStartOffset(200);
                Animation tempAnimationSmall2 = AnimationUtils.loadAnimation(context, R.anim.move_down);
                tempAnimationSmall2.setStartOffset(400);
                Animation tempAnimation = AnimationUtils.loadAnimation(context, R.anim.move_down);
                tempAnimation.setStartOffset(600);
                Animation tempAnimationBig = AnimationUtils.loadAnimation(context, R.anim.move_down);
                tempAnimationBig.setStartOffset(800);
                animations[0] = tempAnimationSmall;
                animations[1] = tempAnimationSmall2;
                animations[2] = tempAnimation;
                animations[3] = tempAnimationBig;
                animationsDes = animations;
            }
            ivBigImage.startAnimation(animations[0]);
            ivNormalImage.startAnimation(animations[1]);
            ivSmallImage.startAnimation(animations[2]);
            tvFragmentName.startAnimation(animations[3]);
            tvFragmentContent.startAnimation(animations[3]);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(getClass().toString(), "onCreateView" + container);
        // The root is inflated with attachToRoot false; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        // The lookups are by the music page's own ids. Each animation method dereferences these
        // fields, so any id missing from the layout would leave a null here.
        ivBigImage = (ImageView) view.findViewById(R.id.fragment_intro_music_image_view_big);
        ivNormalImage = (ImageView) view.findViewById(R.id.fragment_intro_music_image_view_normal);
        ivSmallImage = (ImageView) view.findViewById(R.id.fragment_intro_music_image_view_small);
        tvFragmentName = (TextView) view.findViewById(R.id.fragment_intro_music_text_view_layout_name);
        tvFragmentContent = (TextView) view.findViewById(R.id.fragment_intro_music_text_view_layout_content);
        return view;
    }
}
