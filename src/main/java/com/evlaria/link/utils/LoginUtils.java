/*
 * Sends sign-in, sign-up, password-reset and logout requests through ButtonUtil and handles every
 * reply in one callback. Each request method records the calling activity, email and command in
 * fields, shows a loading dialog on the UI thread and sends the command with this object as
 * callback. onReceiveResponse then switches on the stored command, not on the reply's own command,
 * so one instance should carry one request at a time. On code 1000 the email, token and user id
 * are written to ConfigDataSource and the next screen is started; other codes map to dialogs shown
 * through the activity's UI thread.
 */
package com.evlaria.link.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.login.LoginManager;
import com.flurry.android.FlurryAgent;
import com.evlaria.link.R;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.LoginResponse;
import com.evlaria.link.ui.IntroActivity;
import com.evlaria.link.ui.LinkApplication;
import com.evlaria.link.ui.ListButtonActivity;
import com.evlaria.link.ui.SignInActivity;
import com.evlaria.link.ui.ThirdPartyModeActivity;

import jp.line.android.sdk.LineSdkContextManager;

public class LoginUtils implements ButtonUtil.Callback
{
    /**
     * Set after each send and read by onReceiveResponse to decide how to interpret the reply.
     */
    private Command currentCommand;
    private Context context;
    private Activity currentActivity;
    /**
     * Written to config as "email" on code 1000 after a login or sign-up; the third-party path may
     * leave it null, in which case an empty string is stored.
     */
    private String userEmail;
    /**
     * Set only by loginWithThirdParty; compared against "facebook", "weibo" and "line" to clear
     * the matching provider session.
     */
    private String currentLoginService;


    public LoginUtils(Context context)
    {
        this.context = context;
    }

    /**
     * Only the service and access token go to the server; the email is kept locally and stored
     * once the reply arrives.
     */
    public void loginWithThirdParty(Activity activity, String service, String access_token,
                                    String email)
    {
        currentLoginService = service;
        userEmail = email;
        currentActivity = activity;
        Bundle args = new Bundle();
        args.putString("service", service);
        args.putString("access_token", access_token);
        sendCommand(Command.LOGIN_THIRD_PARTY, args);
    }

    public void loginWithEmail(Activity activity, String email, String password)
    {

        currentActivity = activity;
        userEmail = email;
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
        sendCommand(Command.LOGIN_EMAIL, args);
    }

	public void signUpWithEmail(Activity activity, String email, String password) {
		userEmail = email;
		currentActivity = activity;
		Bundle args = new Bundle();
		args.putString("email", email);
		args.putString("password", password);
		sendCommand(Command.SIGN_UP, args);
	}

    public void sendResetPasswordMailToEmail(Activity activity, String email)
    {
        userEmail = email;
        currentActivity = activity;
        Bundle args = new Bundle();
        args.putString("email", email);
        sendCommand(Command.RESET_PASSWORD, args);
    }
    /**
     * Goes through sendCommandLogout, which needs no activity and shows no loading dialog, so it
     * can run when currentActivity was never set.
     */
    public void logoutUser(String evlariaToken){
        Log.d("LoginUtils","logoutUser");
        Bundle args = new Bundle();
        args.putString("token", evlariaToken);
        sendCommandLogout(Command.LOGOUT_USER, args);
    }

    private void sendCommandLogout(Command command, Bundle args){
        ButtonUtil.getInstance(context).sendCommand(command, args, this);
        this.currentCommand = command;
    }

    /**
     * Requires currentActivity to be set, because the loading dialog is posted through its
     * runOnUiThread; posting is needed since the caller may not be on the UI thread.
     */
    private void sendCommand(Command command, Bundle args)
    {
        currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DialogUtils.displayLoadingDialog(context);

            }
        });
        ButtonUtil.getInstance(context).sendCommand(command, args, this);
        this.currentCommand = command;
    }

    @Override
    public void onReceiveResponse(ButtonApiResponse response)
    {

        // Logout replies are ignored, which matches sendCommandLogout never showing a loading
        // dialog.
        if (response != null && response.getCommand() == Command.LOGOUT_USER){

        }else
         if (response != null && response.getCode() == 601)
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DialogUtils.dismissLoadingDialog();

                    DialogUtils.dialogErrorNetwork(context);
                }
            });
        }
        else
        {

            if (response != null)
            {
                // The loading dialog is dismissed before any branch runs, so codes the switch does
                // not handle end with the dialog gone and nothing else shown.
                DialogUtils.dismissLoadingDialog();

                int returnCode = response.getCode();
                // Token and id are read once here and used only by the code 1000 branches.
                String token = ((LoginResponse) response).getAuthToken();
                String userId = ((LoginResponse) response).getId();
                // currentCommand is the last command sent, so a reply to an earlier request would
                // be read under the newer command.
                switch (currentCommand)
                {
                    case LOGIN_THIRD_PARTY:

                        if (returnCode == 1000)
                        {
                            // On code 1000 the provider SDK session is cleared through the
                            // Facebook LoginManager or the LINE auth manager; "weibo" has no
                            // action.
                            if (currentLoginService.equals("facebook")){
                                LoginManager.getInstance().logOut();
                            }else
                            if (currentLoginService.equals("weibo"))
                            {
                            }
                            else if (currentLoginService.equals("line"))
                            {
                                LineSdkContextManager.getSdkContext().getAuthManager().logout();
                            }

                            ConfigDataSource configDataSource = new ConfigDataSource(context);
                            if (userEmail != null)
                            {
                                configDataSource.update("email", userEmail);
                            } else
                            {
                                configDataSource.update("email", "");
                            }
                            configDataSource.update("token", token);
                            configDataSource.update("user_id", userId);

                            Intent intent;
                            // Only an IntroActivity with a nonzero app id leads to
                            // ThirdPartyModeActivity; for example appId 7 starts it with extra 7,
                            // while appId 0 or any other activity starts ListButtonActivity.
                            if (currentActivity instanceof IntroActivity)
                            {
                                int appId = ((IntroActivity) currentActivity).getAppId();
                                if (appId != 0)
                                {
                                    intent = new Intent(context, ThirdPartyModeActivity.class);
                                    intent.putExtra("com.evlaria.link.ui.SatelliteLauncherActivity.EXTRA_APP_ID", appId);
                                } else
                                    intent = new Intent(context, ListButtonActivity.class);

                            } else
                            {
                                intent = new Intent(context, ListButtonActivity.class);
                            }
                            context.startActivity(intent);
                        }
                        else if(returnCode == 2502){
                                LoginManager.getInstance().logOut();
                        }
                        else if(returnCode == 2503){
                                LoginManager.getInstance().logOut();
                        }else if(returnCode == 2504){
                            if (currentLoginService.equals("facebook")){
                                LoginManager.getInstance().logOut();
                            }else
                            if (currentLoginService.equals("weibo"))
                            {
                            }
                            else if (currentLoginService.equals("line"))
                            {
                                LineSdkContextManager.getSdkContext().getAuthManager().logout();
                            }
                        }
                        break;
                    case LOGIN_EMAIL:

                        // Stores the same three keys as the third-party branch, except that the
                        // email is written as given, without a null check.
                        if (returnCode == 1000)
                        {
                            ConfigDataSource configDataSource = new ConfigDataSource(context);
                            configDataSource.update("email", userEmail);
                            configDataSource.update("token", token);
                            configDataSource.update("user_id", userId);

                            Intent intent;

                            // Mirrors the IntroActivity check: a SignInActivity with a nonzero app
                            // id opens ThirdPartyModeActivity, anything else opens
                            // ListButtonActivity.
                            if (currentActivity instanceof SignInActivity)
                            {
                                int appId = ((SignInActivity) currentActivity).getAppId();
                                if (appId != 0)
                                {
                                    intent = new Intent(context, ThirdPartyModeActivity.class);
                                    intent.putExtra("com.evlaria.link.ui.SatelliteLauncherActivity.EXTRA_APP_ID", appId);
                                } else
                                    intent = new Intent(context, ListButtonActivity.class);
                            }
                            else
                            {
                                intent = new Intent(context, ListButtonActivity.class);
                            }
                            context.startActivity(intent);

                        }
                        else if (returnCode == 2501)
                        {
                            // Pass Email/Password to Server fail
                            currentActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DialogUtils.dialogErrorEmailPassword(context);
                                }
                            });

                        }
                        else if (returnCode == 2504)
                        {
                            // Format email fail
                            currentActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DialogUtils.dialogErrorFormatEmail(context);
                                }
                            });

                        }
                        else if (returnCode == 2505)
                        {
                            // Format password fail
                            currentActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DialogUtils.dialogErrorFormatPassword(context);
                                }
                            });
                        }
                        break;

					case SIGN_UP:
						// Sign-up on code 1000 always leads to ListButtonActivity; no app id is
						// checked here.
						if (returnCode == 1000) {
							ConfigDataSource configDataSource = new ConfigDataSource(context);
							configDataSource.update("email", userEmail);
							configDataSource.update("token", token);
							configDataSource.update("user_id", userId);
							
							Intent intent = new Intent(context, ListButtonActivity.class);

							context.startActivity(intent);
						} else if (returnCode == 2500) {
							// Email exist

							FlurryAgent.logEvent("m_link_event_duplicate_account_create", true);


                            // Code 2500 reports the event through LinkApplication as well as
                            // Flurry, then shows the dialog on the UI thread.
                            LinkApplication.onAmazonSubmitEvent("m_link_event_duplicate_account_create","true");

							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogUtils.dialogErrorExistsEmail(context);
								}
							});
						} else if (returnCode == 2504) {
							// Format email fail
							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogUtils.dialogErrorFormatEmail(context);
								}
							});
						} else if (returnCode == 2505) {
							// Format password fail
							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									DialogUtils.dialogErrorFormatPassword(context);
								}
							});
						}
						break;
                    case RESET_PASSWORD:
                        // Code 1000 shows the sent dialog and then finishes the activity that made
                        // the request.
                        if (response.getCode() == 1000)
                        {
                            currentActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DialogUtils.dialogEmailSent(context);
                                    if (currentActivity!= null)
                                    	currentActivity.finish();
                                }
                            });

                        }
                        else if (response.getCode() == 2300)
                        {
                            // Email not exist
                            currentActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DialogUtils.dialogErrorIncorrectEmail(context);
                                }
                            });

                        }
                        break;

                    default:
                        break;
                }
            } else if (currentActivity != null)
            {
                currentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DialogUtils.dismissLoadingDialog();
                        DialogUtils.dialogUtilsNotHeader(context, R.string.unknown_error, new MaterialDialog.ButtonCallback()
                        {
                            @Override
                            public void onPositive(MaterialDialog dialog)
                            {
                                super.onPositive(dialog);
                            }
                        });
                    }
                });
            }
        }
    }

}
