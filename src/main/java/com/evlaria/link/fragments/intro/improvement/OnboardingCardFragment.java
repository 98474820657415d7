/*
 * Shows a card that either asks the user to turn on activity tracking for a device serial or, once
 * tracking is on, offers to open the app whose package is named in the click handler. The tracking
 * flag and the serial come from the arguments. onResume registers the fragment as the tracker
 * callback and sets the labels from the flag. The enable button calls enableActivityTracker and
 * shows a loading dialog; the succeed or fail callback closes the dialog, stores the new flag and
 * redraws the labels. The "not now" button finishes the host activity.
 */
package com.evlaria.link.fragments.intro.improvement;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.link.R;
import com.evlaria.link.utils.ActivityTrackerUtils;
import com.evlaria.link.utils.DialogUtils;

public class OnboardingCardFragment extends Fragment implements ActivityTrackerUtils.ActivityTrackerCallback {

    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvEnableAndViewTracking;

    /**
     * Both are filled from the arguments at the end of onCreateView; the click handler reads them
     * only at tap time.
     */
    private String serial;
    private boolean isActivityTracker;

    public OnboardingCardFragment(){}

    public static OnboardingCardFragment newInstance (boolean isActivityTracker, String serial) {
        OnboardingCardFragment trackingCardFragment = new OnboardingCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_activity_tracker_enabled", isActivityTracker);
        args.putString("serial_number", serial);
        trackingCardFragment.setArguments(args);

        return trackingCardFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_onboarding_card, container, false);

        tvTitle = (TextView) view.findViewById(R.id.fragment_tracking_card_text_view_title);
        tvContent = (TextView) view.findViewById(R.id.fragment_tracking_card_text_view_content);
        tvEnableAndViewTracking = (TextView) view.findViewById(R.id.fragment_tracking_card_text_view_enable_and_view_tracking);

        RelativeLayout rlButtonNotNow = (RelativeLayout) view.findViewById(R.id.fragment_tracking_card_button_not_now);
        rlButtonNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the whole host activity, not just this card.
                getActivity().finish();
            }
        });

        RelativeLayout btEnableAndViewTracking = (RelativeLayout) view.findViewById(R.id.fragment_tracking_card_button_enable_and_view_tracking);
        btEnableAndViewTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While tracking is off, a tap asks for it to be enabled and waits for a callback;
                // either callback closes the loading dialog.
                if (!isActivityTracker) {
                    Log.i("+ A Tracking Fragment", "Enable Tracking");
                    ActivityTrackerUtils.getInstance(getActivity()).enableActivityTracker(serial, OnboardingCardFragment.this);
                    DialogUtils.displayLoadingDialog(getActivity());
                }
                else {
                    Log.i("+ A Tracking Fragment", "View Tracking");
                    Intent mainAppIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.obladex.prometheus");
                    // Null means the package is not installed or has no launch activity. Its
                    // market details page is opened instead, but only if some activity resolves
                    // that URI, and the host activity stays open in this branch.
                    if (mainAppIntent == null) {
                        mainAppIntent = new Intent(Intent.ACTION_VIEW);

                        mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainAppIntent.setData(Uri.parse("market://details?id=" + "com.obladex.prometheus"));

                        if (mainAppIntent.resolveActivity(getActivity().getPackageManager()) != null)
                            startActivity(mainAppIntent);
                    }
                    else {
                        mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainAppIntent);
                        // The host activity is finished only after the installed app has been
                        // started.
                        getActivity().finish();
                    }
                }
            }
        });

        // Read after the listeners are set up but before onResume, which needs isActivityTracker
        // to pick the labels.
        serial = getArguments().getString("serial_number");
        isActivityTracker = getArguments().getBoolean("is_activity_tracker_enabled");

        return view;
    }

    /**
     * Writes the three labels, so it must only run while the views from onCreateView exist.
     */
    private void updateViewActivity() {
        Log.d("onTrackingCard", "is Activity " + isActivityTracker);
        if (isActivityTracker) {
            tvTitle.setText(R.string.fragment_tracking_card_title_view_tracking);
            tvContent.setText(R.string.fragment_tracking_card_content_view_tracking);
            tvEnableAndViewTracking.setText(R.string.fragment_tracking_card_button_view_tracking);
        }
        else {
            tvTitle.setText(R.string.fragment_tracking_card_title_enable_tracking);
            tvContent.setText(R.string.fragment_tracking_card_content_enable_tracking);
            tvEnableAndViewTracking.setText(R.string.fragment_tracking_card_button_enable_tracking);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTrackerUtils.getInstance(getActivity()).setCallback(this);
        updateViewActivity();
    }

    /**
     * A value set here before onCreateView is replaced there by the argument value.
     */
    public void setSerial (String serial) {
        this.serial = serial;
    }

    @Override
    public void onEnableTrackerSucceed() {
        Log.d("Tracking card", "on Success");
        DialogUtils.dismissLoadingDialog();
        isActivityTracker = true;
        updateViewActivity();
    }

    @Override
    public void onEnableTrackerFail(ActivityTrackerUtils.ErrorCode errorCode) {
        DialogUtils.dismissLoadingDialog();
        DialogUtils.dialogUtilsNotHeader(getActivity(), errorCode);
        // The flag goes back to false, so the button stays on the enable path and the next tap
        // asks again.
        isActivityTracker = false;
        updateViewActivity();
        Log.d("Tracking card", "on Fail");
    }
}
