/*
 * Encodes a custom-mode settings object into the inherited payload of a write request. setSettings
 * keeps the settings and dispatches on their action type to one encoder per concrete settings
 * class. Every encoder starts with header 2, mode code 11, action id and event id, and all but the
 * tracker encoder add the animation id next. The remaining bytes depend on the type. getParams
 * reports the kept settings through their string form.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.setting.custommode.BoltAutoCustomModeSettings;
import com.evlaria.ble.setting.custommode.BoltIterateCustomModeSettings;
import com.evlaria.ble.setting.custommode.BoltLevelCustomModeSettings;
import com.evlaria.ble.setting.custommode.CustomModeSettings;
import com.evlaria.ble.setting.custommode.HIDKeyboardCustomModeSettings;
import com.evlaria.ble.setting.custommode.HIDMediaCustomModeSettings;
import com.evlaria.ble.setting.custommode.TrackerCustomModeSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomModeCommand extends BleRequest {

    /**
     * Last settings passed to setSettings. It is null until that call, so getParams would throw a
     * NullPointerException if called first.
     */
    private CustomModeSettings customModeSettings;

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public String getCharacteristicUUID() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    @Override
    public String getName() {
        return "setCustomMode";
    }

    public byte getModeCode() {
        return 11;
    }

    private byte getHeaderByte() {
        return 2;
    }

    /**
     * The field is assigned before the switch, so a null argument is stored and then throws at
     * getActionType. Each cast relies on the action type matching the concrete subclass, and a
     * mismatch throws ClassCastException. An action type with no case reaches default, which
     * replaces the field but leaves payload as it was.
     */
    public void setSettings(CustomModeSettings customModeSettings) {
        this.customModeSettings = customModeSettings;
        switch (customModeSettings.getActionType()) {
            case TRACKER:
                encodeTracker((TrackerCustomModeSettings) customModeSettings);
                break;
            case HID_KEYBOARD:
                encodeHidKeyboard((HIDKeyboardCustomModeSettings) customModeSettings);
                break;
            case HID_MEDIA:
                encodeHidMedia((HIDMediaCustomModeSettings) customModeSettings);
                break;
            case BOLT_AUTO:
                encodeBoltAuto((BoltAutoCustomModeSettings) customModeSettings);
                break;
            case BOLT_LEVEL:
                encodeBoltLevel((BoltLevelCustomModeSettings) customModeSettings);
                break;
            case BOLT_ITERATE:
                encodeBoltIterate((BoltIterateCustomModeSettings) customModeSettings);
                break;
            default:
                break;
        }
    }

    /**
     * Shortest layout, four bytes with no animation id: [2, 11, action id, event id].
     */
    private void encodeTracker(TrackerCustomModeSettings customModeSettings) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.put(0, getHeaderByte());
        byteBuffer.put(1, getModeCode());
        byteBuffer.put(2, customModeSettings.getActionType().getId());
        byteBuffer.put(3, customModeSettings.getEventNumber().getId());
        payload = byteBuffer.array();
    }

    private void encodeHidKeyboard(HIDKeyboardCustomModeSettings customModeSettings) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(7);
        // Every put writes a single byte at an absolute index, so the little-endian order set here
        // does not change the bytes. The tracker encoder omits it with the same result.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(0, getHeaderByte());
        byteBuffer.put(1, getModeCode());
        byteBuffer.put(2, customModeSettings.getActionType().getId());
        byteBuffer.put(3, customModeSettings.getEventNumber().getId());
        byteBuffer.put(4, customModeSettings.getAnimNumber().getId());
        byteBuffer.put(5, customModeSettings.getKeyCode().getId());
        byteBuffer.put(6, ByteUtils.booleanToByte(customModeSettings.isReleaseEnable()));
        payload = byteBuffer.array();
    }

    /**
     * Eight bytes, the keyboard layout plus a fixed zero at index 6. That zero moves the release
     * flag from index 6 to index 7.
     */
    private void encodeHidMedia(HIDMediaCustomModeSettings customModeSettings) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(0, getHeaderByte());
        byteBuffer.put(1, getModeCode());
        byteBuffer.put(2, customModeSettings.getActionType().getId());
        byteBuffer.put(3, customModeSettings.getEventNumber().getId());
        byteBuffer.put(4, customModeSettings.getAnimNumber().getId());
        byteBuffer.put(5, customModeSettings.getKeyCode().getId());
        byteBuffer.put(6, (byte) 0);
        byteBuffer.put(7, ByteUtils.booleanToByte(customModeSettings.isReleaseEnable()));
        payload = byteBuffer.array();
    }

    /**
     * Six bytes: the common prefix, the animation id at 4 and the group flag at 5.
     */
    private void encodeBoltAuto(BoltAutoCustomModeSettings customModeSettings) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(6);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(0, getHeaderByte());
        byteBuffer.put(1, getModeCode());
        byteBuffer.put(2, customModeSettings.getActionType().getId());
        byteBuffer.put(3, customModeSettings.getEventNumber().getId());
        byteBuffer.put(4, customModeSettings.getAnimNumber().getId());
        byteBuffer.put(5, ByteUtils.booleanToByte(customModeSettings.isGroup()));
        payload = byteBuffer.array();
    }

    /**
     * Bolt-auto layout plus one level byte at index 6, seven bytes in all. ByteBuffer.put(int,
     * byte) takes a byte, so shortToByte must reduce the short level to a single byte.
     */
    private void encodeBoltLevel(BoltLevelCustomModeSettings customModeSettings) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(7);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(0, getHeaderByte());
        byteBuffer.put(1, getModeCode());
        byteBuffer.put(2, customModeSettings.getActionType().getId());
        byteBuffer.put(3, customModeSettings.getEventNumber().getId());
        byteBuffer.put(4, customModeSettings.getAnimNumber().getId());
        byteBuffer.put(5, ByteUtils.booleanToByte(customModeSettings.isGroup()));
        byteBuffer.put(6, ByteUtils.shortToByte(customModeSettings.getLevel()));
        payload = byteBuffer.array();
    }

    /**
     * Bolt-level layout with two one-byte levels, level0 at 6 and level1 at 7, eight bytes in all.
     */
    private void encodeBoltIterate(BoltIterateCustomModeSettings customModeSettings) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.put(0, getHeaderByte());
        byteBuffer.put(1, getModeCode());
        byteBuffer.put(2, customModeSettings.getActionType().getId());
        byteBuffer.put(3, customModeSettings.getEventNumber().getId());
        byteBuffer.put(4, customModeSettings.getAnimNumber().getId());
        byteBuffer.put(5, ByteUtils.booleanToByte(customModeSettings.isGroup()));
        byteBuffer.put(6, ByteUtils.shortToByte(customModeSettings.getLevel0()));
        byteBuffer.put(7, ByteUtils.shortToByte(customModeSettings.getLevel1()));
        payload = byteBuffer.array();
    }

    /**
     * The JSON content is whatever the settings class's toString returns. A JSONException is only
     * printed, and the object is returned anyway, possibly empty.
     */
    @Override
    public JSONObject getParams() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("customMode", customModeSettings.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void onError(int error) {
        done = true;
    }
}
