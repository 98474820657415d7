/*
 * Per-serial device callbacks: success reports the finished task and the next one, failure reports
 * the failed task and the one to retry, plus RSSI, OAD progress and connection state.
 */
package com.evlaria.link.listeners;

import com.evlaria.link.manager.BoltProfile;

public interface BoltProfileListener {

    void onSuccess(String serial, BoltProfile.Task task, BoltProfile.Task nextTask);

    void onFailed(String serial, BoltProfile.Task task, BoltProfile.Task retryTask);

    void onRssi(String serial, int rssi);

    void onOadProgress(String serial, int progress);

    void onConnectionStateChanged(String serial, int newState);
}
