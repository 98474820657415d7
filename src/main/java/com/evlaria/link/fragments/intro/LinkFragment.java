/*
 * Animates the logo, the icon group and two text views of an intro page in and out with staggered
 * slides. onCreateView keeps the four views in fields. initFragment and desFragment each build a
 * three-entry animation set on first use, cache it, and start it on those views, so the view must
 * be created before either is called.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.link.R;

public class LinkFragment extends Fragment {

    private ImageView ivLogoImage;
    private RelativeLayout rlFragmentIcons;
    private TextView tvFragmentName, tvFragmentContent;
    /**
     * Three-slot caches: slot 0 drives the logo, slot 1 is shared by both text views, and slot 2
     * drives the icon layout.
     */
    private Animation[] animationsIn,animationsDes;

    public LinkFragment() {
    }

    public void initFragment(Context context) {
        if(isAdded()) {
            // An existing set is reused unchanged, so later calls ignore the context argument.
            Animation[] animations = animationsIn != null ? animationsIn: new Animation[3];
            if(animationsIn == null) {

                Animation tempAnimation1 = AnimationUtils.loadAnimation(context, R.anim.move_up);
                // Offsets are 200, 400 and 600 ms. Because slot 1 goes to the text and slot 2 to
                // the icons, the on-screen order is logo, then text, then icons.
                tempAnimation1.setStartOffset(200);

                Animation tempAnimationName = AnimationUtils.loadAnimation(context, R.anim.move_up);
                tempAnimationName.setStartOffset(400);

                Animation tempAnimationIcon1 = AnimationUtils.loadAnimation(context, R.anim.move_up);
                tempAnimationIcon1.setStartOffset(600);

                animations[0] = tempAnimation1;
                animations[1] = tempAnimationName;
                animations[2] = tempAnimationIcon1;
                animationsIn = animations;

            }
            ivLogoImage.startAnimation(animations[0]);
            rlFragmentIcons.startAnimation(animations[2]);
            tvFragmentName.startAnimation(animations[1]);
            // One Animation instance drives both text views, so they move together.
            tvFragmentContent.startAnimation(animations[1]);

        } else {
            // When the fragment is not attached, nothing animates. Only the logo field, or NULL,
            // is logged.
            Log.e("___" + this, ivLogoImage!=null? ivLogoImage.toString():"NULL");
        }
    }

    public void desFragment(Context context) {
        // Mirrors initFragment with move_down and the same 200, 400, 600 ms order. An unattached
        // call does nothing.
        if(isAdded()){
            Animation[] animations = animationsDes != null ? animationsDes: new Animation[3];
            if(animationsDes == null){
                Animation tempAnimation = AnimationUtils.loadAnimation(context, R.anim.move_down);
                tempAnimation.setStartOffset(200);

                Animation tempAnimationName = AnimationUtils.loadAnimation(context, R.anim.move_down);
                tempAnimationName.setStartOffset(400);

                Animation tempAnimationIcon = AnimationUtils.loadAnimation(context, R.anim.move_down);
                tempAnimationIcon.setStartOffset(600);
                animations[0] = tempAnimation;
                animations[1] = tempAnimationName;
                animations[2] = tempAnimationIcon;
                animationsDes =animations;
            }
            ivLogoImage.startAnimation(animations[0]);
            rlFragmentIcons.startAnimation(animations[2]);
            tvFragmentName.startAnimation(animations[1]);
            tvFragmentContent.startAnimation(animations[1]);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(getClass().toString(), "onCreateView" + container);
        // Inflated without attaching, because the fragment manager places the view in the
        // container.
        View view = inflater.inflate(R.layout.fragment_login_link, container, false);
        ivLogoImage = (ImageView) view.findViewById(R.id.fragment_intro_image_view_logo);
        rlFragmentIcons = (RelativeLayout) view.findViewById(R.id.fragment_intro_relative_layout_icon);
        tvFragmentName = (TextView) view.findViewById(R.id.fragment_intro_text_view_app_name);
        tvFragmentContent = (TextView) view.findViewById(R.id.fragment_intro_text_view_content);
        return view;
    }
}
