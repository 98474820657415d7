/*
 * Shows the app's standard dialogs and toasts, mostly built with the MaterialDialog builder on a
 * white background with grey, start-aligned content. Most public methods are thin wrappers that
 * choose string resources and delegate to one of the dialogUtils or dialogUtilsNotHeader
 * overloads. Those overloads differ in whether they show a title, a second button and a button
 * callback. Two static fields keep the current loading dialog and keyboard-info dialog, so
 * repeated calls replace or skip them instead of stacking. The rate-the-app dialog reads and
 * writes a config value to remember whether and when to ask again. The permission dialogs hand off
 * to DeviceUtils.openSettingsInfoApp.
 */
package com.evlaria.link.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;

public class DialogUtils {
    private static final String TAG =  DialogUtils.class.getSimpleName();
	
	/**
	 * True only for a live Activity that is not finishing. The builder methods in this class do
	 * not check this themselves, so callers holding a context that may be stale can check it
	 * first.
	 */
	public static boolean shouldShowAlert(final Context context) {
		return context != null && context instanceof Activity && !((Activity) context).isFinishing();
	}

	/**
	 * These wrappers pass a content resource and a header resource to the titled single-button
	 * dialogUtils. The wrappers that call dialogUtilsNotHeader show content with no title.
	 */
	public static void dialogErrorEmailPassword(Context context){
		dialogUtils(context, R.string.dialog_error_email_password_content_text_view_content,
				R.string.dialog_error_header);
	}
	public static void dialogErrorExistsEmail(Context context){
		dialogUtils(context, R.string.dialog_error_exists_email_content_text_view_content,
				R.string.dialog_error_header);
	}
	public static void dialogErrorNetwork(Context context){
		dialogUtils(context, R.string.dialog_error_network_content_text_view_content,
				R.string.dialog_network_error_header);
	}
	public static void dialogErrorAllInformation(Context context){
        dialogUtilsNotHeader(context, R.string.dialog_invalid_information_content_text_view_content);
	}
    public static void dialogEnableSeparation(Context context){
        dialogUtilsNotHeader(context, R.string.dialog_enable_separation);
    }
	public static void dialogErrorIncorrectEmail(Context context){
		dialogUtils(context, R.string.dialog_error_email_reset_password_content_text_view_content, R.string.dialog_error_header);
	}
	
	public static void dialogEmailSent(Context context){
		dialogUtils(context, R.string.dialog_sent_email_reset_password_content_text_view_content,
				R.string.dialog_email_sent_header);
	}
	
	public static void dialogErrorFormatPassword(Context context){
        dialogUtilsNotHeader(context, R.string.dialog_invalid_password_content_text_view_content);
	}
	
	public static void dialogErrorFormatEmail(Context context){
        dialogUtilsNotHeader(context, R.string.dialog_invalid_email_content_text_view_content);
    }

    public static void dialogEnableBluetooth(Context context) {
        dialogUtilsNotHeader(context, R.string.enable_bluetooth);
    }

    /**
     * Maps each tracker error code to a message resource. UNKNOW_ERROR and any code not listed
     * both show the generic unknown-error text, so new enum values fall back to that text until a
     * case is added.
     */
    public static void dialogUtilsNotHeader(Context context, ActivityTrackerUtils.ErrorCode errorCode) {
        switch (errorCode) {
            case UNKNOW_ERROR:
                dialogUtilsNotHeader(context, R.string.unknown_error);
                break;
            case NETWORK_ERROR:
                dialogUtilsNotHeader(context, R.string.dialog_error_network_content_text_view_content);
                break;
            case SHARED_FLASH_ERROR:
                dialogUtilsNotHeader(context, R.string.error_link_shared_flash);
                break;
            case ALREADY_TRACKER_ERROR:
                dialogUtilsNotHeader(context, R.string.already_have_activity_tracker);
                break;
            case LINKED_ANOTHER_ACCOUNT_ERROR:
                dialogUtilsNotHeader(context, R.string.not_linkable_reason_already_linked_to_another_acc);
                break;
            default:
                dialogUtilsNotHeader(context, R.string.unknown_error);

        }
    }
		
	/**
	 * A contentID of -1 means no message, and nothing is shown.
	 */
	public static void dialogUtilsNotHeader(Context context, int contentID){
        if(contentID != -1) {
            // forceStacking(true) with END gravity puts the single OK button on its own row,
            // aligned to the end.
            final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                    .backgroundColor(Color.WHITE)
                    .content(contentID)
                    .contentColorRes(R.color.black_54)
                    .contentGravity(GravityEnum.START)
                    .positiveText(R.string.alert_ok)
                    .btnStackedGravity(GravityEnum.END)
                    .forceStacking(true)
                    .build();

            confirmDialog.show();
        }
	}

    /**
     * Builds the same untitled content dialog as the two-argument overload, but its one button
     * uses the "got it" string resource; -1 again shows nothing.
     */
    public static void dialogUtilsNotHeader(Context context, int contentID, int alertOk) {
        if(contentID != -1) {
            final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                    .backgroundColor(Color.WHITE)
                    .content(contentID)
                    .contentColorRes(R.color.black_54)
                    .contentGravity(GravityEnum.START)
                    .positiveText(R.string.alert_got_it)
                    .btnStackedGravity(GravityEnum.END)
                    .forceStacking(true)
                    .build();

            confirmDialog.show();
        }
    }

	/**
	 * Takes text built at runtime. Unlike the resource-id versions it has no -1 check, so it
	 * always shows.
	 */
	public static void dialogUtilsNotHeader(Context context, String content){
        final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                .backgroundColor(Color.WHITE)
                .content(content)
                .contentColorRes(R.color.black_54)
                .contentGravity(GravityEnum.START)
                .positiveText(R.string.alert_ok)
                .btnStackedGravity(GravityEnum.END)
                .forceStacking(true)
                .build();

        confirmDialog.show();
	}

	
	/**
	 * Titled single-button dialog with a black, start-aligned title; no button callback is
	 * attached.
	 */
	public static void dialogUtils(Context context, int contentID, int headerID){
		final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
	    .titleGravity(GravityEnum.START)
		.title(headerID)
        .titleColor(Color.BLACK)
        .backgroundColor(Color.WHITE)
        .content(contentID)
        .contentColorRes(R.color.black_54)
        .contentGravity(GravityEnum.START)
		.positiveText(R.string.alert_ok)
        .btnStackedGravity(GravityEnum.END)
        .forceStacking(true)
        .build();

		confirmDialog.show();
	}
	
	/**
	 * Untitled single-button dialog without the -1 check that dialogUtilsNotHeader performs.
	 */
	public static void dialogUtils(Context context, int contentID){
		final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
		.backgroundColor(Color.WHITE)
        .content(contentID)
        .contentColorRes(R.color.black_54)
        .contentGravity(GravityEnum.START)
		.positiveText(R.string.alert_ok)
        .btnStackedGravity(GravityEnum.END)
        .forceStacking(true)
        .build();

		confirmDialog.show();
	}

    /**
     * Titled two-button dialog. forceStacking(false) lets the library place the buttons side by
     * side when they fit. Positive and negative presses go to the caller's callback.
     */
    public static void dialogUtils(Context context, int contentID, int headerID, int idPositiveText, int idNegativeText, final MaterialDialog.ButtonCallback callback){
        final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                .titleGravity(GravityEnum.START)
                .title(headerID)
                .titleColor(Color.BLACK)
                .backgroundColor(Color.WHITE)
                .content(contentID)
                .contentColorRes(R.color.black_54)
                .contentGravity(GravityEnum.START)
                .positiveText(idPositiveText)
                .negativeText(idNegativeText)
                .btnStackedGravity(GravityEnum.END)
                .forceStacking(false)
                .callback(callback)
                .build();

        confirmDialog.show();
    }

    /**
     * Shows only the header and the two buttons, with no content text; presses go to the callback.
     */
    public static void dialogUtilsOnlyHeader(Context context, int headerID, int idPositiveText, int idNegativeText, final MaterialDialog.ButtonCallback callback){
        final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                .titleGravity(GravityEnum.START)
                .title(headerID)
                .titleColor(Color.BLACK)
                .backgroundColor(Color.WHITE)
                .positiveText(idPositiveText)
                .negativeText(idNegativeText)
                .btnStackedGravity(GravityEnum.END)
                .forceStacking(false)
                .callback(callback)
                .build();

        confirmDialog.show();
    }

	/**
	 * Takes the content and title as text rather than resource ids, with an OK button and no
	 * callback.
	 */
	public static void dialogUtils(Context context, String contentID, String headerID){
		final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
	    .titleGravity(GravityEnum.START)
		.title(headerID)
        .titleColor(Color.BLACK)
        .backgroundColor(Color.WHITE)
        .content(contentID)
        .contentColorRes(R.color.black_54)
        .contentGravity(GravityEnum.START)
		.positiveText(R.string.alert_ok)
        .btnStackedGravity(GravityEnum.END)
        .forceStacking(true)
        .build();

		confirmDialog.show();
	}
	/**
	 * The single loading dialog shared by displayLoadingDialog and dismissLoadingDialog.
	 * dismissLoadingDialog keeps the reference after dismissing, so the next displayLoadingDialog
	 * dismisses that same object again before replacing it.
	 */
	private static AlertDialog dialog = null;
	public static void displayLoadingDialog(final Context context) {
		try{
			// Dismisses any earlier loading dialog first, so at most one is referenced at a time.
			if(dialog!= null){
				dialog.dismiss();
			}
			dialog = new AlertDialog.Builder(context).create();
			dialog.setCancelable(false);
			dialog.show();
			// AlertDialog installs its own content when it is first shown, so the custom layout is
			// set after show() in order to replace it.
			dialog.setContentView(R.layout.loading_dialog);
			final Window window = dialog.getWindow();
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			// The transparent background (color 0) and full-screen size leave the drawing to the
			// loading layout itself.
			window.setBackgroundDrawable(new ColorDrawable(0));
		}catch(Exception ex){

		}
	}

	/**
	 * Any exception from dismissing is only logged.
	 */
	public static void dismissLoadingDialog() {
		try{
			if(dialog!= null){
				dialog.dismiss();
			}
		}catch(Exception ex){
			Log.d(TAG, "error loading dialog "+ex);
		}

	}

	public static void displayToast(Context context, int idText){
		// makeText supplies a toast with a single space as text; setView below swaps its view for
		// the styled TextView.
		Toast toast = Toast.makeText(context, " ", Toast.LENGTH_SHORT);
		// Bottom-centred and raised by a y offset of 100.
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);

		TextView mText = new TextView(context);

		mText.setBackground(context.getResources().getDrawable(R.drawable.mystyle_toast_background));
		mText.setText(idText);
		// Padding values are raw pixels, while setTextSize(16) is in scaled pixels, so the text
		// follows the user's font-size setting but the padding does not.
		mText.setPadding(40, 16, 40, 16);
		mText.setTextSize(16);
		mText.setTextColor(Color.WHITE);

		// The typeface is loaded from assets on every call; createFromAsset throws if that asset
		// path does not exist.
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham-Book.otf");
		mText.setTypeface(font);

		toast.setView(mText);
		toast.show();
	}

    /**
     * Kept so displayInfoKeyboard does not stack a second copy while one is showing; one that has
     * been dismissed is rebuilt on the next call.
     */
    private static MaterialDialog keyboardDialog;
    public static void displayInfoKeyboard(final Context context) {
        if (keyboardDialog == null || !keyboardDialog.isShowing()) {
            keyboardDialog = new MaterialDialog.Builder(context)
                    .backgroundColor(Color.WHITE)
                    .content(R.string.dialog_key_board_info)
                    .contentColorRes(R.color.black_54)
                    .contentGravity(GravityEnum.START)
                    .positiveText(R.string.alert_got_it)
                    .btnStackedGravity(GravityEnum.END)
                    .forceStacking(false)
                    .cancelable(true)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Looked up through the application context. The picker lets the user
                            // switch keyboards, and a null manager is only logged.
                            InputMethodManager imm = (InputMethodManager)
                                    context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showInputMethodPicker();
                            } else {
                                Log.d(TAG, "Inside" + TAG + "Can NOT show InputMethodPicker");
                            }
                        }
                    }).build();

            keyboardDialog.show();
        }
    }

    /**
     * Untitled content dialog whose OK button goes to the caller's callback; -1 shows nothing.
     */
    public static void dialogUtilsNotHeader(Context context, int contentID, final MaterialDialog.ButtonCallback callback){
        if(contentID != -1) {
            final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                    .backgroundColor(Color.WHITE)
                    .content(contentID)
                    .contentColorRes(R.color.black_54)
                    .contentGravity(GravityEnum.START)
                    .positiveText(R.string.alert_ok)
                    .btnStackedGravity(GravityEnum.END)
                    .forceStacking(true)
                    .callback(callback)
                    .build();

            confirmDialog.show();
        }
    }

    /**
     * Untitled two-button dialog with side-by-side buttons when they fit; the permission dialogs
     * below use it.
     */
    public static void dialogUtils(Context context, int contentID, int idPositiveText, int idNegativeText, final MaterialDialog.ButtonCallback callback){
        final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                .backgroundColor(Color.WHITE)
                .content(contentID)
                .contentColorRes(R.color.black_54)
                .contentGravity(GravityEnum.START)
                .positiveText(idPositiveText)
                .negativeText(idNegativeText)
                .btnStackedGravity(GravityEnum.END)
                .forceStacking(false)
                .callback(callback)
                .build();

        confirmDialog.show();
    }

    /**
     * Same as the untitled two-button overload, plus touch-outside behaviour derived from
     * cancelableClickOutSide. That setting is a Dialog method rather than a builder option, so it
     * is applied after build().
     */
    public static void dialogUtils(Context context, int contentID, int idPositiveText, int idNegativeText, boolean cancelableClickOutSide, final MaterialDialog.ButtonCallback callback){
        final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                .backgroundColor(Color.WHITE)
                .content(contentID)
                .contentColorRes(R.color.black_54)
                .contentGravity(GravityEnum.START)
                .positiveText(idPositiveText)
                .negativeText(idNegativeText)
                .btnStackedGravity(GravityEnum.END)
                .forceStacking(false)
                .callback(callback)
                .build();
        confirmDialog.setCanceledOnTouchOutside(!cancelableClickOutSide);
        confirmDialog.show();
    }

    /**
     * Positive opens the system location-source settings. The new-task flag is needed because the
     * context may not be an Activity. Negative only dismisses.
     */
    public static void dialogAcessLocation(final Context context) {
        dialogUtils(context, R.string.dialog_access_your_location_content, R.string.dialog_access_your_location_header,
                R.string.alert_ok, R.string.alert_not_now, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Shows the permission message as untitled content with Settings and Not-now buttons. Settings
     * opens this app's details page through DeviceUtils, using the dialog's own context rather
     * than the one passed in.
     */
    public static void dialogLocationPermission(final Context context) {
        dialogUtils(context, R.string.dialog_enable_location_permission_header, R.string.action_settings, R.string.alert_not_now, new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                super.onNegative(dialog);
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                DeviceUtils.openSettingsInfoApp(dialog.getContext());
                super.onPositive(dialog);
            }
        });
    }
    /**
     * Same pattern as dialogLocationPermission, but for the text-message permission.
     */
    public static void dialogSMSPermission(final Context context) {
        dialogUtils(context, R.string.unable_to_send_text_message, R.string.action_settings, R.string.alert_not_now, new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                super.onNegative(dialog);
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                DeviceUtils.openSettingsInfoApp(dialog.getContext());
                super.onPositive(dialog);
            }
        });
    }
    /**
     * Same pattern as dialogLocationPermission, but for the contacts permission.
     */
    public static void dialogContactPermission(final Context context) {
        dialogUtils(context, R.string.dialog_enable_contact_permission, R.string.action_settings, R.string.alert_not_now, new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                super.onNegative(dialog);
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                DeviceUtils.openSettingsInfoApp(dialog.getContext());
                super.onPositive(dialog);
            }
        });
    }
    /**
     * Same content, title, buttons and handlers as dialogAcessLocation.
     */
    public static void showDialogAccessLocation(final Context context) {
        dialogUtils(context, R.string.dialog_access_your_location_content, R.string.dialog_access_your_location_header,
                R.string.alert_ok, R.string.alert_not_now, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * A stored "false" stops the dialog for good, and a stored timestamp less than a day old
     * postpones it. For example, saved 1,000,000 ms and now 50,000,000 ms gives a gap of
     * 49,000,000, below 86,400,000, so it returns. A value that does not parse also returns
     * without showing. A missing or empty value shows the dialog.
     */
    public static void dialogRateLinkApp(final Context context) {
        // Saved value is either "false" (never ask again) or the time "remind me later" was chosen
        String timeSystemSaved = ConfigUtils.getString(context, "rate_link_app");
        Log.d(TAG, "dialogRateLinkApp - string=" + timeSystemSaved);
        if(timeSystemSaved != null && !timeSystemSaved.isEmpty()) {
            if(timeSystemSaved.equals("false")) {
                return;
            } else {
                try {
                    long time = Long.parseLong(timeSystemSaved);
                    long current = System.currentTimeMillis();
                    Log.d(TAG, "dialogRateLinkApp - systemTime=" + time + ", currentTime=" + current);
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. It is computed in int and
                    // fits well below Integer.MAX_VALUE.
                    if ((current - time) < 24 * 60 * 60 * 1000) {
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "dialogRateLinkApp - ex=" + ex);
                    return;
                }

            }
        }

        // Passing false to customView means the layout is not wrapped in a scroll view.
        final MaterialDialog dialog = new MaterialDialog.Builder(context).
                customView(R.layout.dialog_rate_link_app, false).build();
        // A transparent window lets the custom layout's own background shape show, and touching
        // outside does not close it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(false);
        TypefaceTextView tvDescription = (TypefaceTextView)dialog.getCustomView().findViewById(R.id.dialog_rate_link_app_tv_description);
        String strDescription = context.getResources().getString(R.string.if_you_enjoy_link_app_n_that_a_minutes) +"\n" + context.getResources().getString(R.string.thank_for_support);
        tvDescription.setText(strDescription);

        // Rate and No thanks both store "false", so the dialog never returns. Remind me later
        // stores the current time, which restarts the one-day wait.
        dialog.getCustomView().findViewById(R.id.dialog_rate_link_app_rl_bt_rate_link_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayStoreUtils.openMarketApp(context);
                ConfigUtils.setString(context, "rate_link_app", "false");
                dialog.dismiss();
            }
        });
        dialog.getCustomView().findViewById(R.id.dialog_rate_link_app_rl_bt_remind_me_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long systemTime = System.currentTimeMillis();
                ConfigUtils.setString(context, "rate_link_app", String.valueOf(systemTime));
                Log.d(TAG, "dialogRateLinkApp - systemTime=" + systemTime);
                dialog.dismiss();
            }
        });
        dialog.getCustomView().findViewById(R.id.dialog_rate_link_app_rl_bt_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigUtils.setString(context, "rate_link_app", "false");
                dialog.dismiss();
            }
        });
        // Consumes the Back key, so together with the outside-touch setting the dialog closes only
        // through its three buttons. Other keys return false and pass through.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        dialog.show();
    }

    /**
     * Title and content are resolved to strings first, then shown with a single "got it" button
     * and no callback.
     */
    public static void dialogCouldNotRetrieveDeviceLocation(Context context) {
        final MaterialDialog confirmDialog = new MaterialDialog.Builder(context)
                .titleGravity(GravityEnum.START)
                .title(context.getResources().getString(R.string.we_could_not_retrieve_the_device_location))
                .titleColor(Color.BLACK)
                .backgroundColor(Color.WHITE)
                .content(context.getResources().getString(R.string.please_connect_your_device_n_last_connected))
                .contentColorRes(R.color.black_54)
                .contentGravity(GravityEnum.START)
                .positiveText(R.string.alert_got_it)
                .btnStackedGravity(GravityEnum.END)
                .forceStacking(true)
                .build();

        confirmDialog.show();
    }

    /**
     * Inflates with no parent, so the root's layout parameters are not applied; the toast is
     * centred with no offset.
     */
    public static void showSuccessfullyLinkedToast(Context context) {
        LayoutInflater inflater = ( LayoutInflater ) context.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
        View customToastroot = inflater.inflate(R.layout.successully_linked_layout, null);

        Toast customtoast = new Toast(context);

        customtoast.setView(customToastroot);
        customtoast.setDuration(Toast.LENGTH_SHORT);
        customtoast.setGravity(Gravity.CENTER, 0, 0);
        customtoast.show();
    }
}
