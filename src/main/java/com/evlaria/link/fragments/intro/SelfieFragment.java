/*
 * Animates a camera image, three further images and two text views of an intro page. onCreateView
 * keeps the six views in fields. initFragment builds and caches five entry animations that mix
 * move_up and light_up. desFragment builds a smaller exit set that moves only the camera image and
 * the text. Both load their set on the first call and reuse it afterwards.
 */
package com.evlaria.link.fragments.intro;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class SelfieFragment extends Fragment {

    private ImageView ivCameraImage, ivBigImage, ivNormalImage, ivSmallImage;
    private TextView tvFragmentName, tvFragmentContent;
    /**
     * animationsIn fills all five slots. animationsDes is also five long, but only slots 0 and 4
     * are filled.
     */
    private Animation[] animationsIn, animationsDes;

    public SelfieFragment() {
    }

    public void initFragment(Context context) {
        if (isAdded()) {
            // A cached set is reused unchanged, so later calls ignore the context and do not
            // reapply offsets.
            Animation[] animations = animationsIn != null ? animationsIn : new Animation[5];
            if (animationsIn == null) {
                Animation tempAnimationCamera = AnimationUtils.loadAnimation(context, R.anim.move_up);
                // The camera starts at 200 ms and the three images light up at 300, 400 and 600
                // ms. The text follows at 800 ms, so the first image trails the camera by only 100
                // ms.
                tempAnimationCamera.setStartOffset(200);
                Animation tempAnimationBig = AnimationUtils.loadAnimation(context, R.anim.light_up);
                tempAnimationBig.setStartOffset(300);
                Animation tempAnimationNormal = AnimationUtils.loadAnimation(context, R.anim.light_up);
                tempAnimationNormal.setStartOffset(400);
                Animation tempAnimationSmall = AnimationUtils.loadAnimation(context, R.anim.light_up);
                tempAnimationSmall.setStartOffset(600);
                Animation tempAnimationContent = AnimationUtils.loadAnimation(context, R.anim.move_up);
                tempAnimationContent.setStartOffset(800);
                animations[0] = tempAnimationCamera;
                animations[1] = tempAnimationBig;
                animations[2] = tempAnimationNormal;
                animations[3] = tempAnimationSmall;
                animations[4] = tempAnimationContent;
                animationsIn = animations;
            }
            ivCameraImage.startAnimation(animations[0]);
            ivBigImage.startAnimation(animations[1]);
            ivNormalImage.startAnimation(animations[2]);
            ivSmallImage.startAnimation(animations[3]);
            tvFragmentName.startAnimation(animations[4]);
            // Both text views share slot 4 and therefore move together.
            tvFragmentContent.startAnimation(animations[4]);
        }
    }

    public void desFragment(Context context) {
        if(isAdded()){
            // Five slots keep the entry set's index meaning: 0 is the camera and 4 is the text.
            Animation[] animations = animationsDes != null ? animationsDes : new Animation[5];
            if (animationsDes == null) {
                Animation tempAnimationCamera = AnimationUtils.loadAnimation(context, R.anim.move_down);
                // On exit, the camera leaves at 600 ms and the text at 800 ms, both later than
                // their entry delays.
                tempAnimationCamera.setStartOffset(600);
                Animation tempAnimationContent = AnimationUtils.loadAnimation(context, R.anim.move_down);
                tempAnimationContent.setStartOffset(800);
                animations[0] = tempAnimationCamera;
                animations[4] = tempAnimationContent;
                animationsDes = animations;
            }
            // Only the camera and text are animated here. Slots 1 to 3 stay null and are never
            // read, so the three images keep their current state.
            ivCameraImage.startAnimation(animations[0]);
            tvFragmentName.startAnimation(animations[4]);
            tvFragmentContent.startAnimation(animations[4]);
        } else {
            // An unattached call only logs the big image field, or NULL.
            Log.e("___" + this, ivBigImage != null ? ivBigImage.toString() : "NULL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(getClass().toString(), "onCreateView" + container);
        View view = inflater.inflate(R.layout.fragment_selfie, container, false);
        ivCameraImage = (ImageView) view.findViewById(R.id.fragment_intro_selfie_image_view_camera);
        ivBigImage = (ImageView) view.findViewById(R.id.fragment_intro_selfie_image_view_big);
        ivNormalImage = (ImageView) view.findViewById(R.id.fragment_intro_selfie_image_view_normal);
        ivSmallImage = (ImageView) view.findViewById(R.id.fragment_intro_selfie_image_view_small);
        tvFragmentName = (TextView) view.findViewById(R.id.fragment_intro_selfie_text_view_layout_name);
        tvFragmentContent = (TextView) view.findViewById(R.id.fragment_intro_selfie_text_view_layout_content);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
