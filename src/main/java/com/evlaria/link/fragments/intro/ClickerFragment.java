/*
 * Plays staggered entry and exit animations on the three images and two text views of one intro
 * page. onCreateView inflates the layout and keeps the five views in fields. Outside callers then
 * invoke initFragment to slide the views up and desFragment to slide them down. Each direction's
 * four Animation objects are loaded on the first call and cached, so the views must already exist
 * when either method runs.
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

public class ClickerFragment extends Fragment {

    private ImageView ivBigImage, ivNormalImage, ivSmallImage;
    private TextView tvFragmentName,tvFragmentContent;
    /**
     * Cached animation sets with slots 0 to 3. Each is built on the first initFragment or
     * desFragment call and stays null until then.
     */
    private Animation[] animationsIn, animationsDes;

    public ClickerFragment() {
    }

    public void initFragment(Context context) {
        if(isAdded()){
            // A cached set is reused as it is, so the context argument matters only on the first
            // call and the start offsets are set only once.
            Animation[] animations = animationsIn != null ? animationsIn: new Animation[4];
            if (animationsIn == null) {
                Animation tempAnimationSmall = AnimationUtils.loadAnimation(context, R.anim.move_up);
                // Start offsets are in milliseconds and rise by 200 per slot. The big image starts
                // 200 ms after the call, the normal image at 400, the small image at 600, and both
                // text views at 800.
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
            // Both text views get the same Animation object, so they move as one block with the
            // same delay.
            tvFragmentName.startAnimation(animations[3]);
            tvFragmentContent.startAnimation(animations[3]);
        }else {
            // When the fragment is not attached, nothing animates. Only the stored big image, or
            // NULL if onCreateView has not set it, is logged.
            Log.e("___" + this, ivBigImage!=null? ivBigImage.toString():"NULL");
            if(getView()!=null){
                // When a view exists, the big image looked up in the current hierarchy is logged
                // as well, for comparison with the stored field.
                Log.e("__" + this, getView().findViewById(R.id.fragment_intro_clicker_image_view_big).toString());
            }
        }

    }

    public void desFragment(Context context) {
        // Follows the same steps as initFragment, using move_down and the same 200 to 800 ms
        // sequence. An unattached call returns silently.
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_clicker, container, false);
        // These fields are the only view references the animation methods use. They are reassigned
        // whenever a new view is inflated, while the cached animations persist.
        ivBigImage = (ImageView) view.findViewById(R.id.fragment_intro_clicker_image_view_big);
        ivNormalImage = (ImageView) view.findViewById(R.id.fragment_intro_clicker_image_view_normal);
        ivSmallImage = (ImageView) view.findViewById(R.id.fragment_intro_clicker_image_view_small);
        tvFragmentName = (TextView) view.findViewById(R.id.fragment_intro_clicker_text_view_layout_name);
        tvFragmentContent = (TextView) view.findViewById(R.id.fragment_intro_clicker_text_view_layout_content);
        return view;
    }
}
