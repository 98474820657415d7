/*
 * Runs firmware (OAD) updates for the bolts passed in arguments and shows per-device progress.
 * onActivityCreated loads the list, sets the adapter and binds BoltService. On connect it
 * registers its Messenger and sends one OAD request per bolt, tracking lowercase MACs in
 * pendingTasks. IncomingHandler routes service replies: progress goes to the adapter, and
 * completion or disconnect go to onBoltEvent and onOadComplete. When pendingTasks empties on an
 * OAD DONE event, the activity finishes with result 2001 or 2002. onStop disconnects pending
 * devices, unregisters and unbinds.
 */
package com.evlaria.link.ui.bolt;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evlaria.link.R;
import com.evlaria.link.adapters.BoltUpdateFirmwareAdapter;
import com.evlaria.link.entities.BoltObject;
import com.evlaria.link.enums.BoltCommand;
import com.evlaria.link.manager.BoltProfile;
import com.evlaria.link.models.BoltEvent;
import com.evlaria.link.models.OtaEvent;
import com.evlaria.link.services.BoltService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.parceler.Parcels;

public class AvailableBolts extends Fragment {

    private static final String TAG = AvailableBolts.class.getSimpleName();

    private ListView lvBoltDevicesListView; // list view in activity
    private BoltUpdateFirmwareAdapter adapter; // adapter of lvBoltDevicesListView

    private boolean isBound; // is service bound
    private ArrayList<BoltObject> selectedBolts; // selected bolts passed in arguments
    /**
     * Keys are lowercased MAC addresses, so every add and remove lowercases first. Because it is a
     * set, duplicate MACs in the list collapse into one pending entry.
     */
    private Set<String> pendingTasks; // bolt tasks pending, could be more than one bolt
    /**
     * Reset in startUpdateFirmware and compared with selectedBolts.size() once nothing is pending,
     * to choose the activity result.
     */
    private int succeededTasks; // number of succeeded tasks used to check if all selected bolts had been updated firmware

    private Messenger service; // Bolt service
    /**
     * Set as replyTo on every outgoing message, so all service replies land in IncomingHandler.
     * The handler is bound to the thread that constructs the fragment.
     */
    private Messenger messenger = new Messenger(new IncomingHandler());

    public static AvailableBolts newInstance(ArrayList<BoltObject> bolts) {
        AvailableBolts fragment = new AvailableBolts();

        Bundle args = new Bundle();
        // Stored under "bolts", the same key onActivityCreated reads back.
        args.putSerializable("bolts", bolts);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_available_bolts, container, false);

        return view;
    }

    // used to initialize data
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        selectedBolts = (ArrayList<BoltObject>)getArguments().getSerializable("bolts");
        pendingTasks = new HashSet<String>();

        // create a default selectedBolts if none was passed in arguments
        if (selectedBolts == null)
            selectedBolts = new ArrayList<BoltObject>();

        // reference list view to activity
        lvBoltDevicesListView = (ListView)getActivity().findViewById(R.id.available_bolts_list_view_bolts);

        // setup adapter
        adapter = new BoltUpdateFirmwareAdapter(getActivity(), selectedBolts);
        lvBoltDevicesListView.setAdapter(adapter);

        // bind bolt service
        doBindService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // close activity if there is no selected bolts available
        if (selectedBolts.size() == 0)
            getActivity().finish();
    }

    // bind to bolt service
    private void doBindService() {
        // bind the service
        getActivity().bindService(new Intent(getActivity(), BoltService.class), connection, Context.BIND_AUTO_CREATE);

        // Set as soon as the bind is requested, not in onServiceConnected, so doUnbindService
        // still unbinds if the connection callback has not fired yet.
        isBound = true;
    }
    // unbind service
    private void doUnbindService() {
        selectedBolts.clear();

        if (isBound) {
            // UNREGISTER is only sent when a Messenger exists; without one, sendMessage would only
            // log the failed send.
            if (service != null) {
                Log.d(TAG, "Unregistering service...");
                sendMessage(BoltCommand.UNREGISTER.ordinal(), null);
            }

            getActivity().unbindService(connection);
            isBound = false;
        }
    }
    // bind to service
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder) {
            service = new Messenger(ibinder);

            Log.d(TAG, "Registering service...");
            // REGISTER goes out before the OAD requests from startUpdateFirmware. Like every
            // message, it carries the replyTo messenger.
            sendMessage(BoltCommand.REGISTER.ordinal(), null);

            // after that, update firmware of selected bolts
            if (selectedBolts.size() > 0)
                startUpdateFirmware();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    // handle message
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // msg.what is decoded as a BoltCommand ordinal, the same encoding sendMessage callers
            // use. A value outside the enum throws ArrayIndexOutOfBoundsException.
            BoltCommand command = BoltCommand.values()[msg.what];
            Log.d(TAG, "Inside " + TAG + ".handleMessage - command=" + command + ", data=" + bundle);

            switch (command) {
                case OAD_PROGRESS:
                    // Event payloads arrive wrapped with Parceler under the "event" key.
                    OtaEvent event = Parcels.unwrap(bundle.getParcelable("event"));
                    onOadProgress(event);
                    break;

                case EVENT:
                    BoltEvent boltEvent = Parcels.unwrap(bundle.getParcelable("event"));
                    onBoltEvent(boltEvent);
                    break;
                case CONNECTION_STATE:
                    BoltProfile profile = (BoltProfile)bundle.getSerializable("bolt");
                    if (profile != null) {
                        // 0 means the bolt is disconnected
                        if (profile.getConnectionState() == 0) {
                            // A disconnect of a selected bolt counts as a failed update.
                            // onOadComplete drops it from pending without counting a success, then
                            // a synthetic failed event goes through onBoltEvent so the finish
                            // check still runs.
                            BoltObject bolt = findBoltObject(selectedBolts, profile.getMacAddress());
                            if (bolt != null) { // cancel the task
                                onOadComplete(profile.getMacAddress().toLowerCase(), false);
                                BoltEvent boltEventState = new BoltEvent(bolt.getMacAddress(), BoltProfile.Task.DONE, BoltProfile.Task.OAD, false);
                                onBoltEvent(boltEventState);
                            }
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    // start update firmware all selected devices
    private void startUpdateFirmware() {

        Log.d(TAG, "Inside " + TAG + ".startUpdateFirmware - size=" + selectedBolts.size());
        // Clearing both trackers lets a repeated start begin from an empty state.
        pendingTasks.clear();
        succeededTasks = 0;
        for (BoltObject bolt : selectedBolts) {
            pendingTasks.add(bolt.getMacAddress().toLowerCase());

            Bundle bundle = new Bundle();
            bundle.putString("macAddress", bolt.getMacAddress());

            // Each request carries the MAC in its original case, while the pending key is
            // lowercased.
            sendMessage(BoltCommand.OAD.ordinal(), bundle);
        }
    }
    // send message to service
    private void sendMessage(int what, Bundle data) {
        try {
            Message message = Message.obtain(null, what);
            message.replyTo = messenger;
            message.setData(data);

            // Any exception is caught and logged, including a RemoteException or a
            // NullPointerException when service is null, so one failed send does not stop the
            // loops that call this method.
            service.send(message);
        }
        catch (Exception ex) {
            Log.e(TAG, "Error inside " + TAG + ".sendMessage(" + what + ", " + data + ") - e=" + ex);
        }
    }

    // when stopped, should
    // - cancel pending tasks
    // - unbind service
    @Override
    public void onStop() {
        super.onStop();

        // Every still-pending MAC gets a DISCONNECT before doUnbindService, while the service is
        // still bound.
        for (String device : pendingTasks) {
            Bundle bundle = new Bundle();
            bundle.putString("macAddress", device);
            sendMessage(BoltCommand.DISCONNECT.ordinal(), bundle);
        }

        doUnbindService();
    }

    // get index of bolt in selected bolts
    private int getBoltIndex(String macAddress) {
        int size = selectedBolts.size();
        for (int i = 0; i < size; i++) {
            if (selectedBolts.get(i).getMacAddress().equalsIgnoreCase(macAddress)) {
                return i;
            }
        }

        // -1 when no bolt matches; callers pass it straight to adapter.updateProgress.
        return -1;
    }
    // update the progress (counter Oad callback from bolt service)
    private void onOadProgress(OtaEvent event) {

        Log.d(TAG, "Inside " + TAG + ".onOadProgress - event=" + event);

        if (event != null) {
            String macAddress = event.getSerial();
            // The index is computed before posting and captured as final for the Runnable, which
            // runs the adapter update on the UI thread.
            final int index = getBoltIndex(macAddress);
            // Skipped when the fragment is no longer attached, since there is no activity to post
            // to.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.updateProgress(index, (int) event.getProcess());
                    }
                });
        }
    }
    // a update firmware is completed for a device
    private void onOadComplete(String macAddress, boolean succeeded) {
        if (succeeded)
            succeededTasks ++;
        pendingTasks.remove(macAddress.toLowerCase());

        Log.d(TAG, "Inside " + TAG + ".onOadComplete - Pending=" + pendingTasks.size() + ", " + pendingTasks.toString() + ", address=" + macAddress);
    }

    // check if all tasks are completed to finish the activity
    private void onBoltEvent(BoltEvent event) {
        Log.d(TAG, "Inside " + TAG + ".onBoltEvent - event=" + event + ", pending=" + pendingTasks.toString());

        if (event != null) {
            // Every non-null event removes its address from pending before either branch is
            // checked.
            pendingTasks.remove(event.getAddress().toLowerCase());
            // check event
            if (event.getAction() == BoltProfile.Task.OAD && event.getTask() == BoltProfile.Task.DONE) {
                if (pendingTasks.size() == 0) {
                    // check if all selected bolts have been updated firmware
                    boolean succeeded = (succeededTasks == selectedBolts.size());

                    getActivity().setResult(succeeded ? 2001 : 2002);
                    getActivity().finish();
                }
            }
            else if (event.getTask() == BoltProfile.Task.OAD) { // a OAD event is completed
                int index = getBoltIndex(event.getAddress());
                // Progress is 100 for success and -1 for failure.
                adapter.updateProgress(index, event.isSuccess() ? 100 : -1);
                onOadComplete(event.getAddress(), event.isSuccess());
            }
        }
    }

    // find bolt object in list by mac address
    private BoltObject findBoltObject(ArrayList<BoltObject> list, String macAddress) {
        // A null MAC returns null without scanning the list.
        if (macAddress != null) {
            for (BoltObject bolt : list) {
                if (bolt.getMacAddress().equalsIgnoreCase(macAddress))
                    return bolt;
            }
        }

        return null;
    }

}
