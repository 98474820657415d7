package com.evlaria.link.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.evlaria.link.enums.Command;
import com.evlaria.link.request.BaseAPIRequest;
import com.evlaria.link.request.RequestFactory;
import com.evlaria.link.responses.ButtonApiResponse;

/**
 * Runs each API command on the AsyncTask thread pool and returns the result through the
 * ResultReceiver passed in the intent.
 */
public class ButtonApiAccessService extends Service {
    private static final String TAG = "ButtonApiAccessService";

    @Override
    public void onCreate() {
        super.onCreate();

        FlurryAgent.onStartSession(this);
    }

    /**
     * This is method is the main entry point for
     * execution of the service. The request runs
     * in a Worker on the thread pool.
     *
     * @param intent      Intent contains params for the worker. ["command"] -> Command to execute, ["params"] -> Bundled params for command,
     *                    ["service_receiver"] -> callback when request is complete.
     *                    Bundle contains service_response, command, [optional]last_error
     * @param startId     An unique id for this request
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Worker worker = new Worker();
        worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);

        // Not sticky, so a request lost when the process is killed is not redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FlurryAgent.onEndSession(this);
    }

    private final class Worker extends AsyncTask<Intent, Void, ButtonApiResponse> {
        private Command command;
        private BaseAPIRequest baseAPIRequest;
        Exception exception = null;
        private ResultReceiver callback;
        private int requestId;

        @Override
        protected ButtonApiResponse doInBackground(Intent... intent) {
            ButtonApiResponse serviceResponse = null;
            if (intent != null) {

                // Grab theparams
                command = (Command) intent[0].getSerializableExtra("command");
                requestId = intent[0].getIntExtra("request_id", -1);
                callback = intent[0].getParcelableExtra("service_receiver");
                Bundle extras = intent[0].getBundleExtra("params");


                // Fire off request
                baseAPIRequest = RequestFactory.getInstance(getApplicationContext()).getBaseAPIRequest(extras, command, requestId);
                // A null request from the factory leaves the response null; the callback still
                // receives a payload.
                serviceResponse = baseAPIRequest == null ? null : baseAPIRequest.execute();
            }
            return serviceResponse;
        }

        @Override
        protected void onPostExecute(ButtonApiResponse response) {
            // Worker is done. Build the bundle and send back
            Bundle payload = new Bundle();
            payload.putSerializable("service_response", response);
            payload.putSerializable("command", command);

            // The exception is read on the main thread after execute returns. Only its message is
            // sent, under last_error.
            exception = baseAPIRequest == null ? null : baseAPIRequest.getException();
            if(exception != null){
                payload.putString("last_error", exception.getMessage());
            }

            Log.i(TAG, "Callback: " + callback);
            // Throws if the intent had no service_receiver, or if the intent was null so the
            // callback was never set.
            callback.send(0, payload);
        }
    }

}
