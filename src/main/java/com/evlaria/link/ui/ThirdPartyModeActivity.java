/*
 * Shows how a third-party app's gestures map to the five press buttons and lets the user confirm
 * that mode. onCreate reads the app id from the launching intent and, if it is non-zero,
 * loadConfig sends GET_LATEST_FW. onReceiveResponse then chains a BUTTON_GALLERY request and, on
 * success, stores the gallery and calls setView to fill labels, colours, logo and the pulse
 * animation. A click on a press button shows its default label and starts a self-reposting
 * runnable. While a button reports isTouchEvent, that runnable puts the gallery text back through
 * CheckTitleButtonPress. onPause stops that loop and onDestroy cancels the animation timer.
 */
package com.evlaria.link.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.WindowCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.flurry.android.FlurryAgent;
import com.evlaria.link.R;
import com.evlaria.link.customs.ButtonPress;
import com.evlaria.link.customs.CirclePulse;
import com.evlaria.link.entities.ButtonGallery;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.ButtonGalleryResponse;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.ConfigUtils;
import com.evlaria.link.utils.DialogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import hugo.weaving.DebugLog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ThirdPartyModeActivity extends BaseActivity implements ButtonUtil.Callback {

    private static final String TAG = ThirdPartyModeActivity.class.getSimpleName();

    TextView click, doubleClick, tripleClick, longClick, longClickClick;
    RelativeLayout root;
    CirclePulse roundLogo;
    ImageView icon;
    HorizontalScrollView hsvMode;
    TextView modeDescription;
    /**
     * Stays 0 when the extra is missing or zero, which makes onCreate finish without loading
     * anything; otherwise it is sent as app_id in the gallery request and to LinkActivity.
     */
    private int appId;
    /**
     * Null until a successful BUTTON_GALLERY response; setView and CheckTitleButtonPress read it
     * without a null check, so both rely on that response having arrived.
     */
    private ButtonGallery mButtonGallery;
    /**
     * Re-posts itself on each run, so once started it keeps running until removeCallbacks is
     * called from onPause or from a click listener.
     */
    private Runnable mCheckTitleButtonPressRunnable;
    private Handler mCheckTitleButtonPressHandler;
    /**
     * Drives the pulse animation; setView replaces it with a fresh Timer because a cancelled Timer
     * cannot schedule again.
     */
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Each is tagged 1 to 5 with setTypeOfPress, the same numbers CheckTitleButtonPress switches
     * on.
     */
    private ButtonPress btSinglePress, btDoublePress, btTriplePress, btLongPress, btPressLongPress;
    View groupLongClickClick;
    View modeView;
    /**
     * Row containers, dimmed to 0.25 alpha until setView finds a description for that gesture.
     */
    private RelativeLayout rlSingle, rlDouble, rlTriple, rlLong, rlPressLong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared ImageLoader is configured at the app's start (LinkApplication) with the same
        // settings, which makes this init a no-op.
        ImageLoaderConfiguration.Builder config = LinkApplication.imageLoaderConfiguration(this);
        ImageLoader.getInstance().init(config.build());

        supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.activity_3rd_choose_mode);

        btSinglePress = (ButtonPress) findViewById(R.id.im_one_click);
        btSinglePress.setTypeOfPress(1);
        btSinglePress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The press is handled only while all four other buttons report isTouchEvent()
                // true; initListAction sets all five true, so the first click on any button
                // passes.
                if (btDoublePress.isTouchEvent() && btTriplePress.isTouchEvent() && btLongPress.isTouchEvent() && btPressLongPress.isTouchEvent()) {
                    btSinglePress.onClick(v);
                    click.setText(R.string.list_action_single_press_text_view);
                    // Removing before posting keeps a single copy of the self-reposting runnable
                    // queued; without it every click would add another loop.
                    mCheckTitleButtonPressHandler.removeCallbacks(mCheckTitleButtonPressRunnable);
                    mCheckTitleButtonPressHandler.postDelayed(mCheckTitleButtonPressRunnable, 0);
                }
            }
        });

        btDoublePress = (ButtonPress) findViewById(R.id.im_double_click);
        btDoublePress.setTypeOfPress(2);
        btDoublePress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the single press, with this button left out of the check.
                if (btSinglePress.isTouchEvent() && btTriplePress.isTouchEvent() && btLongPress.isTouchEvent() && btPressLongPress.isTouchEvent()) {
                    btDoublePress.onClick(v);
                    doubleClick.setText(R.string.list_action_double_press_text_view);
                    mCheckTitleButtonPressHandler.removeCallbacks(mCheckTitleButtonPressRunnable);
                    mCheckTitleButtonPressHandler.postDelayed(mCheckTitleButtonPressRunnable, 0);
                }
            }
        });

        btTriplePress = (ButtonPress) findViewById(R.id.im_triple_click);
        btTriplePress.setTypeOfPress(3);
        btTriplePress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btDoublePress.isTouchEvent() && btSinglePress.isTouchEvent() && btLongPress.isTouchEvent() && btPressLongPress.isTouchEvent()) {
                    btTriplePress.onClick(v);
                    tripleClick.setText(R.string.list_action_triple_press_text_view);
                    mCheckTitleButtonPressHandler.removeCallbacks(mCheckTitleButtonPressRunnable);
                    mCheckTitleButtonPressHandler.postDelayed(mCheckTitleButtonPressRunnable, 0);
                }
            }
        });

        btLongPress = (ButtonPress) findViewById(R.id.im_long_click);
        btLongPress.setTypeOfPress(4);
        btLongPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btDoublePress.isTouchEvent() && btTriplePress.isTouchEvent() && btSinglePress.isTouchEvent() && btPressLongPress.isTouchEvent()) {
                    btLongPress.onClick(v);
                    longClick.setText(R.string.list_action_long_press_text_view);
                    mCheckTitleButtonPressHandler.removeCallbacks(mCheckTitleButtonPressRunnable);
                    mCheckTitleButtonPressHandler.postDelayed(mCheckTitleButtonPressRunnable, 0);
                }
            }
        });

        btPressLongPress = (ButtonPress) findViewById(R.id.im_long_click_click);
        btPressLongPress.setTypeOfPress(5);
        btPressLongPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btDoublePress.isTouchEvent() && btTriplePress.isTouchEvent() && btLongPress.isTouchEvent() && btSinglePress.isTouchEvent()) {
                    btPressLongPress.onClick(v);
                    longClickClick.setText(R.string.list_action_press_long_press_text_view);
                    mCheckTitleButtonPressHandler.removeCallbacks(mCheckTitleButtonPressRunnable);
                    mCheckTitleButtonPressHandler.postDelayed(mCheckTitleButtonPressRunnable, 0);
                }
            }
        });
        rlSingle = (RelativeLayout) findViewById(R.id.group_single_click);
        rlDouble = (RelativeLayout) findViewById(R.id.group_double_click);
        rlTriple = (RelativeLayout) findViewById(R.id.group_triple_click);
        rlLong = (RelativeLayout) findViewById(R.id.group_long_click);
        rlPressLong = (RelativeLayout) findViewById(R.id.group_long_click_click);
        // All rows start dimmed; setView raises the ones whose gesture has a description.
        rlSingle.setAlpha(0.25f);
        rlDouble.setAlpha(0.25f);
        rlTriple.setAlpha(0.25f);
        rlLong.setAlpha(0.25f);
        rlPressLong.setAlpha(0.25f);
        appId = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, which is treated the same as no app.
            appId = bundle.getInt("com.evlaria.link.ui.SatelliteLauncherActivity.EXTRA_APP_ID");
            if (appId != 0) {
                loadConfig();
            }
        }
        // Also reached when the extras bundle is null, so the activity closes before the handler
        // and runnable below exist; onPause guards the handler for this path.
        if (appId == 0) {
            finish();
        } else {
            initListAction();
            mTimer = new Timer();
            initActionBarTitle();
            mCheckTitleButtonPressHandler = new Handler();
            mCheckTitleButtonPressRunnable = new Runnable() {
                @Override
                public void run() {
                    // Example: after a single-press click the label reads the default string; on
                    // the next pass where btSinglePress.isTouchEvent() is true,
                    // CheckTitleButtonPress(1) puts the gallery's SINGLE_PRESS text back if there
                    // is one.
                    if (btSinglePress.isTouchEvent()) {
                        CheckTitleButtonPress(1);
                    }
                    if (btDoublePress.isTouchEvent()) {
                        CheckTitleButtonPress(2);
                    }
                    if (btTriplePress.isTouchEvent()) {
                        CheckTitleButtonPress(3);
                    }
                    if (btLongPress.isTouchEvent()) {
                        CheckTitleButtonPress(4);
                    }
                    if (btPressLongPress.isTouchEvent()) {
                        CheckTitleButtonPress(5);
                    }
                    // A zero delay means the check runs again on the next turn of the main-thread
                    // queue, continuing until onPause or a click removes it.
                    mCheckTitleButtonPressHandler.postDelayed(mCheckTitleButtonPressRunnable, 0);
                }
            };
        }
    }

    private void loadConfig() {
        // The loading dialog stays up across both chained requests and is dismissed in the shown
        // code only when the BUTTON_GALLERY reply succeeds.
        DialogUtils.displayLoadingDialog(this);
        Bundle data = new Bundle();
        data.putString("device_model", "FL.2.1");
        // The reply arrives in onReceiveResponse, which on code 1000 continues with
        // BUTTON_GALLERY.
        ButtonUtil.getInstance(this).sendCommand(Command.GET_LATEST_FW, data, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The true flag makes this a timed Flurry event.
        FlurryAgent.logEvent("m_link_choose_mode", true);
        LinkApplication.onAmazonSubmitEvent("m_link_choose_mode", "true");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCheckTitleButtonPressHandler != null) {
            // Stops the label loop while the activity is not in the foreground; the handler is
            // null when onCreate finished early.
            mCheckTitleButtonPressHandler.removeCallbacks(mCheckTitleButtonPressRunnable);
        }
        // Puts all five buttons back to their reset state so they start alike when the activity
        // returns.
        btSinglePress.resetButtonPress();
        btDoublePress.resetButtonPress();
        btTriplePress.resetButtonPress();
        btLongPress.resetButtonPress();
        btPressLongPress.resetButtonPress();
    }

    @Override
    protected void onDestroy() {
        // Stops the pulse animation so the TimerTask no longer posts updateVisualizer after the
        // activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    public void initListAction() {
        click = (TextView) findViewById(R.id.one_click);
        doubleClick = (TextView) findViewById(R.id.double_click);
        tripleClick = (TextView) findViewById(R.id.triple_click);
        longClick = (TextView) findViewById(R.id.long_click);
        longClickClick = (TextView) findViewById(R.id.long_click_click);
        groupLongClickClick = findViewById(R.id.group_long_click_click);
        // Opening all five gates lets the first click on any button pass the check in its
        // listener.
        btSinglePress.setTouchEvent(true);
        btDoublePress.setTouchEvent(true);
        btTriplePress.setTouchEvent(true);
        btLongPress.setTouchEvent(true);
        btPressLongPress.setTouchEvent(true);

        root = (RelativeLayout) findViewById(R.id.root);
        roundLogo = (CirclePulse) findViewById(R.id.round_button);
        icon = (ImageView) findViewById(R.id.logo);

        // The pulse begins at the icon's radius, e.g. a 120 px wide icon gives 60; this needs a
        // fixed pixel width in the layout params.
        roundLogo.setStartingRadius(icon.getLayoutParams().width * 0.5f);

        hsvMode = (HorizontalScrollView) findViewById(R.id.activity_choose_mode_horizontal_scroll_view_mode);
        modeDescription = (TextView) findViewById(R.id.mode_description);
        modeView = findViewById(R.id.choose_thirdpartyapp);

    }

    private void setView() {
        TextView nameMode = (TextView) modeView.findViewById(R.id.mode_name);
        final ImageView iconMode = (ImageView) modeView.findViewById(R.id.mode_icon);
        iconMode.setBackgroundResource(R.drawable.circle_white);
        // Buttons are reset before the labels are rewritten, so no earlier press state carries
        // over into the new gallery.
        btSinglePress.resetButtonPress();
        btDoublePress.resetButtonPress();
        btTriplePress.resetButtonPress();
        btLongPress.resetButtonPress();
        btPressLongPress.resetButtonPress();
        root.setBackgroundColor(mButtonGallery.getThemeColor());
        modeDescription.setText(mButtonGallery.getDesc());

        // Each of the five gestures follows the same rule: a non-null description shows in the
        // active colour at full opacity, while a missing one falls back to the default label, the
        // inactive colour and 0.25 alpha.
        Map<Gesture, String> gestureDescMap = mButtonGallery.getGestureDescMap();
        if (gestureDescMap.get(Gesture.SINGLE_PRESS) != null) {
            click.setText(gestureDescMap.get(Gesture.SINGLE_PRESS));
            click.setTextColor(getResources().getColor(R.color.white_action_text));
            rlSingle.setAlpha(1.0f);
        } else {
            click.setText(R.string.list_action_single_press_text_view);
            click.setTextColor(getResources().getColor(R.color.white_inactive_action_text));
            rlSingle.setAlpha(0.25f);
        }
        if (gestureDescMap.get(Gesture.DOUBLE_PRESS) != null) {
            doubleClick.setText(gestureDescMap.get(Gesture.DOUBLE_PRESS));
            doubleClick.setTextColor(getResources().getColor(R.color.white_action_text));
            rlDouble.setAlpha(1.0f);
        } else {
            doubleClick.setText(R.string.list_action_double_press_text_view);
            doubleClick.setTextColor(getResources().getColor(R.color.white_inactive_action_text));
            rlDouble.setAlpha(0.25f);
        }
        if (gestureDescMap.get(Gesture.TRIPLE_PRESS) != null) {
            tripleClick.setText(gestureDescMap.get(Gesture.TRIPLE_PRESS));
            tripleClick.setTextColor(getResources().getColor(R.color.white_action_text));
            rlTriple.setAlpha(1.0f);
        } else {
            tripleClick.setText(R.string.list_action_triple_press_text_view);
            tripleClick.setTextColor(getResources().getColor(R.color.white_inactive_action_text));
            rlTriple.setAlpha(0.25f);
        }
        if (gestureDescMap.get(Gesture.LONG_PRESS) != null) {
            longClick.setText(gestureDescMap.get(Gesture.LONG_PRESS));
            longClick.setTextColor(getResources().getColor(R.color.white_action_text));
            rlLong.setAlpha(1.0f);
        } else {
            longClick.setText(R.string.list_action_long_press_text_view);
            longClick.setTextColor(getResources().getColor(R.color.white_inactive_action_text));
            rlLong.setAlpha(0.25f);
        }
        if (gestureDescMap.get(Gesture.DOUBLE_LONG_PRESS) != null) {
            longClickClick.setText(gestureDescMap.get(Gesture.DOUBLE_LONG_PRESS));
            longClickClick.setTextColor(getResources().getColor(R.color.white_action_text));
            rlPressLong.setAlpha(1.0f);
        } else {
            longClickClick.setText(R.string.list_action_press_long_press_text_view);
            longClickClick.setTextColor(getResources().getColor(R.color.white_inactive_action_text));
            rlPressLong.setAlpha(0.25f);
        }
        // The long-then-press row is shown whether or not its gesture has a description.
        groupLongClickClick.setVisibility(View.VISIBLE);

        nameMode.setText(mButtonGallery.getAppName() + "\n" + getString(R.string.button));

        // The large corner radius rounds the logo as far as its size allows; a default drawable
        // shows while it loads.
        ImageLoader.getInstance().displayImage(mButtonGallery.getLogoUrl(), iconMode,
                new DisplayImageOptions.Builder()
                        .displayer(new RoundedBitmapDisplayer(1000))
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .showImageOnLoading(R.drawable.ic_device_detail_3rd_default)
                        .build(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Padding is cleared only once the real logo has loaded, leaving the
                        // placeholder's layout as it is.
                        iconMode.setPadding(0, 0, 0, 0);
                    }
                });
        // Cancelling and replacing the Timer keeps only one animation task running even when
        // setView is called again after a retry.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.cancel();
        mTask = new TimerTask() {
            public void run() {
                if (roundLogo != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            roundLogo.updateVisualizer();
                        }
                    });
                }
            }
        };
        roundLogo.restart();
        mTimer = new Timer();
        // Starts at once and repeats every 35 ms, about 28 updates per second; the task runs on
        // the timer thread, so it hops to the UI thread before touching the view.
        mTimer.schedule(mTask, 0, 35);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_mode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Confirming opens LinkActivity in third-party-app mode for this app id; this activity is
        // not finished and stays on the back stack.
        if (item.getItemId() == R.id.action_choose_mode_confirm) {
            Intent intent = new Intent(this, LinkActivity.class);
            intent.putExtra("mode", ButtonType.ThirdPartyApp.getValue());
            intent.putExtra("app_id", appId);
            intent.putExtra("init_from_satellite", true);
            startActivity(intent);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    @DebugLog
    public void onReceiveResponse(ButtonApiResponse response) {
        if (response != null) {
            Command command = response.getCommand();
            // Replies to any other command are ignored.
            if (command == Command.BUTTON_GALLERY || command == Command.GET_LATEST_FW) {
                // Code 1000 is the success case for both steps of the chain.
                if (response.getCode() == 1000) {
                    if (command == Command.GET_LATEST_FW) {
                        Bundle data = new Bundle();
                        data.putInt("app_id", appId);
                        ButtonUtil.getInstance(getApplicationContext()).sendCommand(Command.BUTTON_GALLERY, data, this);
                    } else {
                        DialogUtils.dismissLoadingDialog();
                        ButtonGalleryResponse buttonGalleryResponse = (ButtonGalleryResponse) response;
                        mButtonGallery = buttonGalleryResponse.getButtonGallery();
                        // A successful reply without a gallery ends in an error dialog that closes
                        // the activity when accepted.
                        if (mButtonGallery == null) {
                            DialogUtils.dialogUtilsNotHeader(this, R.string.unknown_error, new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    finish();
                                }
                            });
                        } else {
                            // The fetched gallery is stored under its own app id before the view
                            // is filled.
                            ButtonGalleryManager.getInstance(this).updateAppInfo(this, mButtonGallery.getAppId(), mButtonGallery);
                            setView();
                        }
                    }
                } else {
                    // With code 1103 user data is cleared and the intro screen opened; the retry
                    // dialog below is still shown in this case too.
                    if (response.getCode() == 1103) {
                        ConfigUtils.clearUserData(this);
                        Intent intent = new Intent(this, IntroActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                    DialogUtils.dialogUtils(this, R.string.activity_3rd_choose_load_config_fail, R.string.try_again, R.string.cancel, new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Retry restarts the whole chain from GET_LATEST_FW, including the
                            // loading dialog.
                            loadConfig();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Maps the press numbers given to setTypeOfPress to gestures, with 5 meaning
     * DOUBLE_LONG_PRESS; unknown numbers and gestures without a description leave the label
     * untouched.
     */
    private void CheckTitleButtonPress(int typePress) {
        Map<Gesture, String> gestureDescMap = mButtonGallery.getGestureDescMap();
        switch (typePress) {
            case 1: {
                if (gestureDescMap.get(Gesture.SINGLE_PRESS) != null) {
                    click.setText(gestureDescMap.get(Gesture.SINGLE_PRESS));
                }
                break;
            }
            case 2: {
                if (gestureDescMap.get(Gesture.DOUBLE_PRESS) != null) {
                    doubleClick.setText(gestureDescMap.get(Gesture.DOUBLE_PRESS));
                }
                break;
            }
            case 3: {
                if (gestureDescMap.get(Gesture.TRIPLE_PRESS) != null) {
                    tripleClick.setText(gestureDescMap.get(Gesture.TRIPLE_PRESS));
                }
                break;
            }
            case 4: {
                if (gestureDescMap.get(Gesture.LONG_PRESS) != null) {
                    longClick.setText(gestureDescMap.get(Gesture.LONG_PRESS));
                }
                break;
            }
            case 5: {
                if (gestureDescMap.get(Gesture.DOUBLE_LONG_PRESS) != null) {
                    longClickClick.setText(gestureDescMap.get(Gesture.DOUBLE_LONG_PRESS));
                }
                break;
            }
            default:
                break;
        }
    }
}
