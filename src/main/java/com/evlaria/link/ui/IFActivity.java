/*
 * Shows a two-page video tutorial for linking a button gesture to IFTTT and, once the service
 * confirms the account, saves the gesture's mapping. onCreate reads the gesture and button serial,
 * looks up the button's model, and asks IFUtil to check the account with the user's stored token.
 * onReceiveIFResponse records the answer in isResponse. A first visit also starts the tutorial
 * screen. On back press, a confirmed check leads to a mapping save through MappingUtil, whose
 * callbacks close the activity; otherwise the screen closes as cancelled.
 */
package com.evlaria.link.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.evlaria.link.R;
import com.evlaria.link.adapters.ViewPagerAdapter;
import com.evlaria.link.customs.PagerContainerLayout;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.fragments.intro.ifttt.VideoTutorialChannelFragment;
import com.evlaria.link.responses.IFResponse;
import com.evlaria.link.utils.ConfigUtils;
import com.evlaria.link.utils.DialogUtils;
import com.evlaria.link.utils.IFUtil;

import org.json.JSONObject;

public class IFActivity extends BaseActivity implements View.OnClickListener, IFUtil.IFCallback, MappingUtil.SetMappingCallback {

    private final static String TAG = "IFActivity";
    private ViewPager vpVideo;
    private ViewPagerAdapter adapterOfViewPager;
    private PagerContainerLayout pagerContainerLayout;
    private Gesture gesture;
    private String deviceModel;
    private String buttonSerial;
    /**
     * Set only by onReceiveIFResponse and false until a non-zero code arrives, so a back press
     * before the reply cancels.
     */
    private boolean isResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate and setContentView add
        // content, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if);

        // initUI must run first, because initProperties uses the container layout and the adapter
        // it creates.
        initUI();
        initProperties();
        initActionBarTitle();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            gesture = (Gesture) bundle.getSerializable("gesture");
            buttonSerial = bundle.getString("serial_number");
        }
        ButtonsDataSource buttonsDataSource = new ButtonsDataSource(this);
        if (buttonSerial != null) {
            Button button = buttonsDataSource.getButtonBySerial(buttonSerial);
            if (button != null) {
                deviceModel = button.getModel();
            }
        }

        // verify the channel is enabled in IFTTT
        IFUtil ifUtil = new IFUtil(this, this);
        ConfigDataSource configDataSource = new ConfigDataSource(this);
        String tokenIFTTT = configDataSource.getConfigByKey("token");
        ifUtil.verifyEnableEvlariaChannelInIFTTTWithEvlariaUserToken(this, tokenIFTTT);

        // start yo IFTTT tutorial
        String yoIFTutorial = ConfigUtils.getString(this, "if_tutorial_start");
        // A stored value of two or more characters means the tutorial was already started; a
        // shorter value starts it once and sets the flag, and a null value skips it.
        if (yoIFTutorial != null && yoIFTutorial.length() < 2) {
            ConfigUtils.setString(this, "if_tutorial_start", "true");
            Intent intent = new Intent(this, YoIFTutorialActivity.class);
            intent.putExtra("yo_if_tutorial", 1);
            intent.putExtra("gesture", gesture);
            startActivity(intent);
        }
    }

    private void initUI() {
        isResponse = false;
        vpVideo = (ViewPager) findViewById(R.id.activity_if_view_pager_video_tutorial);
        pagerContainerLayout = (PagerContainerLayout) findViewById(R.id.activity_if_pager_container_layout);
        adapterOfViewPager = new ViewPagerAdapter(getSupportFragmentManager());
    }

    private void initProperties() {
        // Replaces the pager found by id with the one the container layout holds, so the adapter
        // and settings below go to that pager.
        vpVideo = pagerContainerLayout.getViewPager();
        adapterOfViewPager.addFragment(VideoTutorialChannelFragment.newInstance(getResources()
                        .getString(R.string.activity_if_video_tutorial_channel_text_view_step_name),
                        getResources().getString(R.string.activity_if_video_tutorial_channel_text_view_step_content),
                        0));

        adapterOfViewPager.addFragment(VideoTutorialChannelFragment.newInstance(getResources()
                .getString(R.string.activity_if_video_tutorial_recipes_text_view_step_name),
                getResources().getString(R.string.activity_if_video_tutorial_recipes_text_view_step_content),
               1));

        vpVideo.setAdapter(adapterOfViewPager);

        // With only two pages, a limit of two keeps both alive while swiping.
        vpVideo.setOffscreenPageLimit(2);
        vpVideo.setPageMargin((int) getResources().getDimension(R.dimen.activity_if_margin_view_pager));

        // Lets the pager draw its pages beyond its own bounds instead of clipping them.
        vpVideo.setClipChildren(false);
    }

    @Override
    protected void initActionBarTitle() {
        super.initActionBarTitle();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#23CBFF")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_if_relative_layout_button_open_if:
                PackageManager packageManager = getPackageManager();
                try {
                    packageManager.getPackageInfo("com.ifttt.ifttt", PackageManager.GET_ACTIVITIES);
                    Intent intent = packageManager.getLaunchIntentForPackage("com.ifttt.ifttt");
                    startActivity(intent);

                } catch (PackageManager.NameNotFoundException e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ifttt.ifttt"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ifttt.ifttt"));
                        startActivity(intent2);
                    }
                }
                break;
        }
    }

    @Override
    public void onReceiveIFResponse(IFResponse response) {
        if (response.getCode() == 0) {
            DialogUtils.dialogUtils(this, R.string.activity_if_dialog_create_if_account_content, R.string.activity_if_dialog_create_if_account_header);
            isResponse = false;
        } else {
            isResponse = true;
        }
    }

    /**
     * The gesture is stored by enum ordinal, so reordering the Gesture constants changes what
     * saved values mean. A null gesture throws, and toJsonString then returns an empty string.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject json = new JSONObject();
        json.put("serialNumber", buttonSerial);
        json.put("deviceModel", deviceModel);
        json.put("gesture", gesture.ordinal());
        Log.d(TAG, "toJSON: " + json.toString());
        return json;
    }

    public String toJsonString() {
        String result = "";
        try {
            JSONObject jsonObject = toJSON();
            result = jsonObject.toString();
        } catch (Exception e) {
            Log.d(TAG, "Exception when get string from json");
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Builds a mapping with action code 502 and this JSON as extra info; the activity finishes
        // from the MappingUtil callbacks, not here.
        if (isResponse) {
            Log.d(TAG, "onBackPressed: Extra_info: " + toJsonString());
            DialogUtils.displayLoadingDialog(this);
            Mapping mapping = new Mapping();
            mapping.setExtraInfo(toJsonString());
            mapping.setGesture(gesture);
            mapping.setAction(502);
            MappingUtil.getInstance(this).updateMappingWithGesture(mapping, gesture, buttonSerial, "set_mapping", this);

        } else {
            Log.d(TAG, "onBackPressed: Result_cancel");
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    public void onSetMappingSuccess() {
        DialogUtils.dismissLoadingDialog();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSetMappingFail() {
        DialogUtils.dismissLoadingDialog();
        setResult(100);
        finish();
    }

    @Override
    public void onUnmapSuccess() {
        // do nothing
    }
}
