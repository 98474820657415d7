package com.evlaria.link.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlaria.link.IButtonControlInterface;
import com.evlaria.link.R;
import com.evlaria.link.satellites.IButtonServiceHub;
import com.evlaria.link.services.ButtonService;
import com.evlaria.link.utils.BluetoothUtils;
import com.evlaria.link.utils.DialogUtils;

/**
 * Base of the app's screens: binds ButtonService and keeps its control interface in buttonService,
 * installs the custom action bar title, and shows the dialog that SyncProfile asks for when a text
 * message can not be sent.
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    public static final String ACTION_SHOW_DIALOG_SMS = "com.evlaria.link.constants.ACTION_SHOW_DIALOG_SMS";

    protected IButtonControlInterface buttonService;
    protected TextView titleTV;
    protected boolean showBackBtn = true;
    private BluetoothUtils mBluetoothUtils;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IButtonServiceHub hub = IButtonServiceHub.Stub.asInterface(binder);
            if (hub == null) {
                // Bound to something that is not ButtonService's hub: the handle stays null.
                return;
            }
            try {
                buttonService = hub.getInternalInterface();
            } catch (RemoteException e) {
                Log.e(TAG, "getInternalInterface failed", e);
                buttonService = null;
            }
            BaseActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            buttonService = null;
        }
    };

    private final BroadcastReceiver mSmsDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 1: the SMS permission is missing; 0: it is there but no SIM is ready.
            if (intent.getIntExtra("unable_send_text", 0) == 1) {
                DialogUtils.dialogSMSPermission(BaseActivity.this);
            } else {
                DialogUtils.dialogUtilsNotHeader(BaseActivity.this, R.string.unable_to_send_text_message);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothUtils = new BluetoothUtils(this);
        // Started as well as bound, so it keeps the buttons and their separation alerts once the
        // screens are gone (onUnbind asks for a rebind; onStartCommand takes a start without action).
        startService(new Intent(this, ButtonService.class));
        mBound = bindService(new Intent(this, ButtonService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ACTION_SHOW_DIALOG_SMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mSmsDialogReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mSmsDialogReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mSmsDialogReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        buttonService = null;
        super.onDestroy();
    }

    /** Called once buttonService is bound. */
    protected void onServiceConnected() {
    }

    protected void initActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(showBackBtn);
            View customTitleView = getLayoutInflater().inflate(R.layout.title_view, null);
            titleTV = (TextView) customTitleView.findViewById(R.id.actionbar_title);
            titleTV.setText(getTitle());
            actionBar.setCustomView(customTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && showBackBtn) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public BluetoothUtils getBluetoothUtils() {
        return mBluetoothUtils;
    }
}
