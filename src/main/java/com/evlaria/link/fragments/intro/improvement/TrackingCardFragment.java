/*
 * Shows a card that asks the user to enable activity tracking for a device serial or, when
 * tracking is already on, opens the app whose package is named in the click handler. The arguments
 * give the starting flag and the serial. onResume registers the fragment as the tracker callback
 * and fills the labels. An enable tap starts the request and a loading dialog;
 * onEnableTrackerSucceed or onEnableTrackerFail then closes the dialog, stores the result and
 * relabels the card.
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

public class TrackingCardFragment extends Fragment implements ActivityTrackerUtils.ActivityTrackerCallback {

    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvEnableAndViewTracking;

    /**
     * Set from the arguments at the end of onCreateView, and changed later by the tracker
     * callbacks and setSerial.
     */
    private String serial;
    private boolean isActivityTracker;

    public TrackingCardFragment(){}

    public static TrackingCardFragment newInstance (boolean isActivityTracker, String serial){
        TrackingCardFragment trackingCardFragment = new TrackingCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_activity_tracker_enabled", isActivityTracker);
        args.putString("serial_number", serial);
        trackingCardFragment.setArguments(args);

        return trackingCardFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracking_card, container, false);

        tvTitle = (TextView) view.findViewById(R.id.fragment_tracking_card_text_view_title);
        tvContent = (TextView) view.findViewById(R.id.fragment_tracking_card_text_view_content);
        tvEnableAndViewTracking = (TextView) view.findViewById(R.id.fragment_tracking_card_text_view_enable_and_view_tracking);
        RelativeLayout btEnableAndViewTracking = (RelativeLayout) view.findViewById(R.id.fragment_tracking_card_button_enable_and_view_tracking);
        btEnableAndViewTracking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request result arrives later through one of the two callbacks, and the
                // loading dialog stays up until then.
                if (!isActivityTracker) {
                    Log.i("+ A Tracking Fragment", "Enable Tracking");
                    ActivityTrackerUtils.getInstance(getActivity()).enableActivityTracker(serial, TrackingCardFragment.this);
                    DialogUtils.displayLoadingDialog(getActivity());
                }
                else {
                    Log.i("+ A Tracking Fragment", "View Tracking");
                    Intent mainAppIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.obladex.prometheus");
                    // Null when the package is not installed or has no launch activity. Its market
                    // details page is then tried, but only if some activity can handle that URI.
                    if (mainAppIntent == null) {
                        mainAppIntent = new Intent(Intent.ACTION_VIEW);

                        mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainAppIntent.setData(Uri.parse("market://details?id=" + "com.obladex.prometheus"));

                        // Any exception from resolving or starting the store intent is printed and
                        // the tap is otherwise ignored; the host activity stays open.
                        try {
                            if (mainAppIntent.resolveActivity(getActivity().getPackageManager()) != null)
                                startActivity(mainAppIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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

        // These are read after the listener is set, which works because the handler reads the
        // fields at tap time and onResume, which uses the flag, runs later.
        serial = getArguments().getString("serial_number");
        isActivityTracker = getArguments().getBoolean("is_activity_tracker_enabled");

        return view;
    }

    /**
     * Touches the three labels, so it needs the views created in onCreateView.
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
        // Registered on every resume, so the enable callbacks below reach this fragment.
        ActivityTrackerUtils.getInstance(getActivity()).setCallback(this);
        updateViewActivity();
    }

    /**
     * A serial set before onCreateView is overwritten there by the argument value.
     */
    public void setSerial (String serial) {
        this.serial = serial;
    }

    @Override
    public void onEnableTrackerSucceed() {
        Log.d("Tracking card", "on Success");
        DialogUtils.dismissLoadingDialog();
        // The flag becomes true, so the next tap takes the open-app path.
        isActivityTracker = true;
        updateViewActivity();
    }

    @Override
    public void onEnableTrackerFail(ActivityTrackerUtils.ErrorCode errorCode) {
        DialogUtils.dismissLoadingDialog();
        DialogUtils.dialogUtilsNotHeader(getActivity(), errorCode);
        isActivityTracker = false;
        updateViewActivity();
        Log.d("Tracking card", "on Fail");
    }
}
