package com.evlaria.link.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evlaria.bolt.BoltAdapter;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.link.db.ButtonModelsDataSource;
import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.entities.Firmware;
import com.evlaria.link.enums.BoltCommand;
import com.evlaria.link.manager.BoltProfile;
import com.evlaria.link.models.BoltEvent;
import com.evlaria.stubs.device.StandInBulb;
import com.evlaria.stubs.device.StandInDevices;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bulbs from BoltService, the app's entry for them, against the stand-in bulb. */
@RunWith(RobolectricTestRunner.class)
public class BoltServiceTest {
    private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles msg after handleMessage returns, so a copy is queued.
            replies.add(Message.obtain(msg));
        }
    });
    private Messenger service;
    private StandInBulb bulb;

    @Before
    public void bind() throws Exception {
        // BoltAdapter's singleton and its device list are static; both are cleared so that no bulb
        // or adapter from an earlier test stays.
        Field instance = BoltAdapter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BoltAdapter.devices.clear();
        StandInDevices.start(RuntimeEnvironment.getApplication());
        bulb = StandInDevices.bulb;
        // The service's binder is wrapped in a Messenger, as a bound client would see it.
        service = new Messenger(Robolectric.buildService(BoltService.class).create().get().onBind(new Intent()));
        // The client registers first, so its replyTo is known before the tests' commands.
        send(BoltCommand.REGISTER, null);
    }

    @After
    public void switchOff() {
        StandInDevices.stop();
    }

    private void send(BoltCommand command, String address) throws RemoteException {
        // The command goes as its ordinal in what, so reordering BoltCommand changes the numbers
        // the service receives.
        Message message = Message.obtain(null, command.ordinal());
        message.replyTo = client;
        Bundle data = new Bundle();
        data.putString("macAddress", address);
        message.setData(data);
        service.send(message);
    }

    /** The next EVENT the service sends for this action. */
    private BoltEvent event(BoltProfile.Task action) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Message m = replies.poll(10, TimeUnit.MILLISECONDS);
            if (m != null && m.what == BoltCommand.EVENT.ordinal()) {
                BoltEvent e = Parcels.unwrap(m.getData().getParcelable("event"));
                if (e.getAction() == action && (!e.isSuccess() || e.getTask() == BoltProfile.Task.DONE || e.getTask() == action)) {
                    return e;
                }
            }
        }
        throw new AssertionError("no event for " + action);
    }

    /**
     * The first CONNECTION_STATE reply carries the found bulb's profile; the same 30 s limit
     * applies.
     */
    private BoltProfile found() throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Message m = replies.poll(10, TimeUnit.MILLISECONDS);
            if (m != null && m.what == BoltCommand.CONNECTION_STATE.ordinal()) {
                return (BoltProfile) m.getData().getSerializable("bolt");
            }
        }
        throw new AssertionError("no bulb found");
    }

    /**
     * Idles the main looper between checks, so that handlers the condition waits for can run;
     * after about 30 s the last check decides.
     */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aBulbFoundPreparedBlinkedAndGrouped() throws Exception {
        send(BoltCommand.START_SCAN, null);
        BoltProfile profile = found();
        assertTrue(event(BoltProfile.Task.CONNECT).isSuccess());
        assertEquals("0.0.36", profile.getFirmwareVersion());
        send(BoltCommand.BLINK, bulb.getAddress());
        // The blink first turns the bulb off (last value 0).
        until(() -> bulb.getColour().equals("255,255,255,0"));
        // the bulb has the colour back once it sees the write; the app's write ends when it is confirmed
        until(() -> bulb.getColour().equals("255,255,255,100") && profile.getBoltDevice().getState() == BoltDeviceState.READY);
        profile.setGroupId(9);
        // 32 hex digits are 16 bytes; the last byte, 0x10, is the 16 checked below.
        profile.setPasscode("0102030405060708090a0b0c0d0e0f10");
        send(BoltCommand.SET_GROUP, bulb.getAddress());
        assertTrue(event(BoltProfile.Task.SET_GROUP_ID).isSuccess());
        // The group is stored on the bulb as the single byte 9.
        assertEquals(Arrays.asList((byte) 9), bulb.getGroups());
        assertEquals(16, bulb.getPasscode()[15]);
    }

    @Test
    public void aBulbFirmwareUpdate() throws Exception {
        // A 512-byte image: 32 blocks of 16 bytes.
        byte[] image = new byte[32 * 16];
        // 37 << 1 | 1 is 75; the 37 matches version 0.0.37, which the bulb reports after the
        // update.
        image[4] = (byte) (37 << 1 | 1);
        // 512 / 4 is 128, so the byte holds 0x80, read as -128 when signed.
        image[6] = (byte) (image.length / 4);
        Firmware firmware = new Firmware();
        firmware.setDeviceModel("leo");
        firmware.setVersionNum("0.0.37");
        // The model is stored before the firmware that names it.
        new ButtonModelsDataSource(RuntimeEnvironment.getApplication()).insert("leo");
        new FirmwaresDataSource(RuntimeEnvironment.getApplication()).insert(firmware);
        // The image file is named after the version number, next to the app's files.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "0.0.37").toPath(), image);

        send(BoltCommand.START_SCAN, null);
        found();
        assertTrue(event(BoltProfile.Task.CONNECT).isSuccess());
        send(BoltCommand.OAD, bulb.getAddress());
        assertTrue(event(BoltProfile.Task.OAD).isSuccess());
        assertEquals("0.0.37", bulb.getFirmwareVersion());
    }
}
