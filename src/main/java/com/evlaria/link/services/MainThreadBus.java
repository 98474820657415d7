package com.evlaria.link.services;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * An Otto bus whose events are always delivered on the main thread.
 */
public class MainThreadBus extends Bus {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.super.post(event);
                }
            });
        }
    }
}
