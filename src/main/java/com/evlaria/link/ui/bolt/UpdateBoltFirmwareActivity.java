/*
 * Runs a signal check before a firmware update for the bolts passed in the intent. The strongest
 * listed bolt is picked as the one to watch. On resume the activity either goes straight to the
 * update view or binds to BoltService through a Messenger, registers, and asks for the RSSI once a
 * second. Replies come back through IncomingHandler, are averaged, and are shown on a four-level
 * icon. Three strong averages in a row switch viewState to UPDATE_FIRMWARE, which stops polling
 * and shows the AvailableBolts fragment. Connection-state messages toggle between rescanning and
 * polling, and viewState survives recreation.
 */
package com.evlaria.link.ui.bolt;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.entities.BoltObject;
import com.evlaria.link.enums.BoltCommand;
import com.evlaria.link.manager.BoltProfile;
import com.evlaria.link.services.BoltService;
import com.evlaria.link.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateBoltFirmwareActivity extends BaseActivity {

	private static final String TAG = UpdateBoltFirmwareActivity.class.getSimpleName();

	private static final String VIEW_STATE = "viewState";
	private static final int SIGNAL_BOLT = 0;
	private static final int UPDATE_FIRMWARE = 1;

	/**
	 * Signal bands in dBm, so less negative means stronger: up to -95, -95 to -90, -90 to -85, and
	 * -85 or higher.
	 */
	private static final int RSSI_LV1 = -95;
	private static final int RSSI_LV2 = -90;
	private static final int RSSI_LV3 = -85;
	private static final int RSSI_STABLE_COUNTER = 3;

	private TypefaceTextView tvContent;
	private TypefaceTextView tvSignalBoltName;
	private ImageView ivIconContent;

	private int customModeActionBarColor;
	private String macAddress;
	private String name;
	/**
	 * Holds the picked candidate's scan RSSI until live readings arrive, then the running average;
	 * 0 means no reading.
	 */
	private int lastRssi;
	private int viewState;
	private View vSignalView;
	private View vProgressView;
	private Timer rssiTimer;
	private TimerTask rssiTask;
	private boolean isBound;
	private int rssiStableCounter;
	private ArrayList<BoltObject> selectedDevices;

	private Messenger service;
	/**
	 * Handed to the service as replyTo, so service replies land in IncomingHandler.
	 */
	private Messenger messenger = new Messenger(new IncomingHandler());

	private class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// msg.what must be a BoltCommand ordinal, matching the ordinals this activity sends.
			BoltCommand command = BoltCommand.values()[msg.what];
			Log.d(TAG, "Inside " + TAG + ".handleMessage - command=" + command
					+ ", viewState=" + viewState
					+ ", macAddress=" + macAddress);

			// Once the update view is chosen, late replies are dropped so polling results cannot
			// change the view again.
			if (viewState == UPDATE_FIRMWARE) {
				return;
			}

			switch (command) {
				case READ_RSSI:
					Bundle data = msg.getData();
					String macAddress = data.getString("macAddress");
					// Only readings for the watched bolt count, compared case-insensitively;
					// replies for other addresses are ignored.
					if (UpdateBoltFirmwareActivity.this.macAddress != null && UpdateBoltFirmwareActivity.this.macAddress.equalsIgnoreCase(macAddress)) {
						int rssi = data.getInt("rssi");
						onGotRssi(rssi);
					}
					break;
				case CONNECTION_STATE:
					Bundle bundle = msg.getData();
					// The cast value is passed where a BoltObject is expected, so BoltProfile must
					// be a BoltObject.
					BoltProfile boltProfile = (BoltProfile) bundle.getSerializable("bolt");
					onConnectionStateChanged(boltProfile);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			service = new Messenger(iservice);

			Log.d(TAG, "Registering service...");
			// Registration comes first so the service knows where to reply before the first RSSI
			// request goes out.
			sendMessage(BoltCommand.REGISTER.ordinal(), null);

			startReadRssi();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	private void doBindService()
	{
		bindService(new Intent(this, BoltService.class), connection, BIND_AUTO_CREATE);
		// Set right after the request, so doUnbindService unbinds even if onServiceConnected has
		// not run yet.
		isBound = true;
	}

	private void doUnbindService()
	{
		if (isBound)
		{
			// Detach our existing connection.
			if (service != null) {
				Log.d(TAG, "Unregistering service...");
				// UNREGISTER can only be sent while the Messenger is live, so it goes out before
				// the unbind.
				sendMessage(BoltCommand.UNREGISTER.ordinal(), null);
			}

			unbindService(connection);
			isBound = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add content.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_bolt_firmware);
        selectedDevices = new ArrayList<BoltObject>();

		if (savedInstanceState == null) {
			macAddress = getIntent().getStringExtra("macAddress");
			name = getIntent().getStringExtra("name");
			customModeActionBarColor = getIntent().getIntExtra("action_bar_color", -1);

            if (getIntent().hasExtra("bolts")) {
                selectedDevices = (ArrayList<BoltObject>)getIntent().getSerializableExtra("bolts");
            }
		} else {
			macAddress = savedInstanceState.getString("macAddress");
			name = savedInstanceState.getString("name");
			// The action bar colour is not saved in outState, so it is read from the intent again.
			customModeActionBarColor = getIntent().getIntExtra("action_bar_color", -1);
			selectedDevices = (ArrayList<BoltObject>)savedInstanceState.getSerializable("bolts");

			// Without a saved state, viewState keeps its default 0, which is SIGNAL_BOLT.
			viewState = savedInstanceState.getInt(VIEW_STATE, SIGNAL_BOLT);
		}

		showBackBtn = false;
		initActionBarTitle();
		// initUI runs after the restore and overwrites name and macAddress with the best candidate
		// when the list is non-empty.
		initUI();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("macAddress", macAddress);
		outState.putString("name", name);
		outState.putSerializable("bolts", selectedDevices);
		outState.putInt(VIEW_STATE, viewState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// lastRssi comes from the strongest candidate in initUI. A value above -85, or a restored
		// firmware view, skips binding and signal checks entirely. 0, left when there is no
		// candidate or after a disconnect reset, means no reading and does not pass this test.
		if (viewState == UPDATE_FIRMWARE || (lastRssi != 0 && lastRssi > RSSI_LV3)) {
			selectUI(UPDATE_FIRMWARE, false);
		} else {
			doBindService();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		doUnbindService();
		// This pairs with onResume: a later bind reconnects, and onServiceConnected starts polling
		// again.
		stopReadRssi();
	}

    /**
     * Keeps the highest RSSI and the earlier bolt on ties. For example, -80 and -70 give the -70
     * bolt. An empty list returns null.
     */
    private BoltObject pickBestCandidate() {
        BoltObject bestBolt = null;
        for (BoltObject boltObject : selectedDevices) {
            if (bestBolt == null) {
                bestBolt = boltObject;
                continue;
            }

            if (bestBolt.getRssi() < boltObject.getRssi()) {
                bestBolt = boltObject;
            }
        }
        return bestBolt;
    }

	private void sendMessage(int command, Bundle data) {
		try {
			// Any exception is caught and logged, including the NullPointerException when service
			// is still null, so requests made before connecting or after disconnecting are lost
			// without effect.
			Message msg = Message.obtain(null, command);
			msg.replyTo = messenger;
			msg.setData(data);

			service.send(msg);
		} catch (Exception e) {
			Log.e(TAG, "Error inside " + TAG + ".sendMessage(" + command + ", " + data + ") - e=" + e);
		}
	}

	private void initUI() {
		tvContent = (TypefaceTextView) findViewById(R.id.activity_update_firmware_bolt_text_view_content);
		tvSignalBoltName = (TypefaceTextView) findViewById(R.id.activity_update_firmware_bolt_text_view_bolt_name);
		ivIconContent = (ImageView) findViewById(R.id.activity_update_firmware_bolt_image_view_signal_icon);
		vSignalView = findViewById(R.id.activity_update_firmware_bolt_signal_indicator);
		vProgressView = findViewById(R.id.activity_update_firmware_bolt_proggress);

        BoltObject pickedItem = pickBestCandidate();
        if (pickedItem != null) {
            name = pickedItem.getName();
            lastRssi = pickedItem.getRssi();
            macAddress = pickedItem.getMacAddress();
        }
		// If there is no candidate, the name from the intent or saved state is shown.
		tvSignalBoltName.setText(name);
	}

	private void onGotRssi(int rssi) {
		Log.d(TAG, "Inside " + TAG + ".onGotRssi - rssi=" + rssi);

		// -1000 is reported when the bolt is disconnected
		if (rssi == -1000) {
			Log.d(TAG, "Inside " + TAG + ".onGotRssi - Bolt is disconnected. Stop read rssi, re-scanning...");

			sendMessage(BoltCommand.START_SCAN.ordinal(), null);
			stopReadRssi();
            // Resetting to 0 makes the next reading start a new average instead of blending with
            // readings from before the disconnect.
            lastRssi = 0;
			return;
		}

		if (lastRssi == 0) {
			lastRssi = rssi;
		} else {
			// Averages with integer division, which truncates toward zero. For example, -91 and
			// -80 give -171/2 = -85, which reaches the top band.
			lastRssi = (lastRssi + rssi) / 2;
		}

		// Every lower band resets rssiStableCounter, so the update needs three strong averages in
		// a row.
		if (lastRssi <= RSSI_LV1) {
			rssiStableCounter = 0;
			ivIconContent.setBackground(getResources().getDrawable(R.drawable.ic_bolt_fw_update_signal1));
		} else if (RSSI_LV1 < lastRssi && lastRssi <= RSSI_LV2) {
			rssiStableCounter = 0;
			ivIconContent.setBackground(getResources().getDrawable(R.drawable.ic_bolt_fw_update_signal2));
		} else if (RSSI_LV2 < lastRssi && lastRssi < RSSI_LV3) {
			rssiStableCounter = 0;
			ivIconContent.setBackground(getResources().getDrawable(R.drawable.ic_bolt_fw_update_signal3));
		} else if (lastRssi >= RSSI_LV3) {
			ivIconContent.setBackground(getResources().getDrawable(R.drawable.ic_bolt_fw_update_signal4));

			rssiStableCounter++;
			// The check is for equality, and it fires once: after the switch, IncomingHandler
			// drops all further replies.
			if (rssiStableCounter == RSSI_STABLE_COUNTER) {
				selectUI(UPDATE_FIRMWARE, true);
			}
		}

		ivIconContent.invalidate();
	}

	private void startReadRssi() {
		// Any old task and timer are cancelled first, so only one poll runs at a time; a cancelled
		// Timer cannot be rescheduled, so a new one is made.
		stopReadRssi();

		rssiTimer = new Timer();
		rssiTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's background thread, first at once and then every 1000 ms,
				// reading the current macAddress field.
				doReadRssi(macAddress);
			}
		};
		rssiTimer.schedule(rssiTask, 0, 1000L);
	}

	private void doReadRssi(String macAddress) {
		Bundle data = new Bundle();
		data.putString("macAddress", macAddress);
		sendMessage(BoltCommand.READ_RSSI.ordinal(), data);
	}

	private void stopReadRssi() {
		if (rssiTask != null)
			rssiTask.cancel();

		if (rssiTimer != null)
			rssiTimer.cancel();
	}

	private void selectUI(int type, final boolean fading) {
		viewState = type;
		switch (type) {
			case SIGNAL_BOLT:
				tvContent.setText(R.string.activity_update_firmware_bolt_text_view_content_signal_bolt);

				vSignalView.setVisibility(View.VISIBLE);
				vProgressView.setVisibility(View.GONE);
				break;

			case UPDATE_FIRMWARE:
				stopReadRssi();
				final AvailableBolts availableBolts = AvailableBolts.newInstance(selectedDevices);

				vSignalView.setVisibility(View.GONE);
				vProgressView.setVisibility(View.VISIBLE);

				// The transaction is queued on this thread's looper, so the commit runs after the
				// current callback, such as onResume, returns.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					public void run() {
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						// Fading is used only after a live signal check; restoring into the update
						// view swaps the fragment without animation.
						if (fading) {
							fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
						}
						fragmentTransaction.replace(R.id.activity_update_firmware_bolt_proggress, availableBolts);
						fragmentTransaction.commit();
					}
				});
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the action bar shows no menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// Selecting action_settings is consumed here with no other effect.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void initActionBarTitle() {
		super.initActionBarTitle();
		// A positive extra is used as a colour resource id; the default -1 or a missing extra
		// falls back to the fixed colour.
		if (customModeActionBarColor > 0) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(customModeActionBarColor)));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#7CBF1A")));
		}
	}

	public void onConnectionStateChanged(BoltObject boltObject) {
		if (boltObject == null) return;
		String macAddress = boltObject.getMacAddress();

		// Events for other bolts, or any event before an address is known, are ignored.
		if (this.macAddress == null) return;
		if (!this.macAddress.equalsIgnoreCase(macAddress)) return;

		// 0: disconnected, 1 and 2: connecting or connected
		int connectionState = boltObject.getConnectionState();
		if (connectionState == 0) {
			Log.d(TAG, "Inside " + TAG + ".onConnectionStateChanged - state=" + connectionState + ". Stop read rssi, re-scanning...");
			sendMessage(BoltCommand.START_SCAN.ordinal(), null);
			stopReadRssi();
		} else if (connectionState == 1 || connectionState == 2) {
			Log.d(TAG, "Inside " + TAG + ".onConnectionStateChanged - state=" + connectionState + ". Reading rssi...");
			sendMessage(BoltCommand.STOP_SCAN.ordinal(), null);
			startReadRssi();
		}
	}
}
