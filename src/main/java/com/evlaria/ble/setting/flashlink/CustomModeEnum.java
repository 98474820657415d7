package com.evlaria.ble.setting.flashlink;

/**
 * The ids that custom-mode frames carry, one byte each. The app's code gives only TRACKER's 0x40
 * and LONG_PRESS's 0x0C (the raw frame 020B400C) and the press codes that streaming reports (19,
 * 20, 21, 12, 22), which the event ids follow; the other ids are chosen here: key codes are the
 * HID usage ids of the consumer and keyboard pages.
 */
public class CustomModeEnum {
    public enum ActionType {
        TRACKER(0x40), HID_KEYBOARD(0x41), HID_MEDIA(0x42), BOLT_AUTO(0x43), BOLT_LEVEL(0x44), BOLT_ITERATE(0x45);

        private final byte id;

        ActionType(int id) {
            this.id = (byte) id;
        }

        public byte getId() {
            return id;
        }
    }

    public enum MemEventNumber {
        SINGLE_CLICK(19), DOUBLE_CLICK(20), TRIPLE_CLICK(21), LONG_PRESS(12), DOUBLE_PRESS_N_HOLD(22), PLUTO_TRIPLE_TAP(23);

        private final byte id;

        MemEventNumber(int id) {
            this.id = (byte) id;
        }

        public byte getId() {
            return id;
        }
    }

    public enum AnimNumber {
        NO_ANIMATION(0), SINGLE_CLICK_RECEIVED(1), DOUBLE_CLICK_RECEIVED(2), TRIPLE_CLICK_RECEIVED(3),
        LONG_PRESS_RECEIVED(4), DOUBLE_PRESS_N_HOLD_RECEIVED(5), SINGLE_CLICK_SUCCEEDED(6),
        DOUBLE_CLICK_SUCCEEDED(7), TRIPLE_PRESS_SUCCEEDED(8), LONG_PRESS_SUCCEEDED(9),
        DOUBLE_PRESS_N_HOLD_SUCCEEDED(10);

        private final byte id;

        AnimNumber(int id) {
            this.id = (byte) id;
        }

        public byte getId() {
            return id;
        }
    }

    public enum KeyCode {
        MEDIA_VOLUME_UP_OR_SELFIE(0xE9), MEDIA_VOLUME_DOWN(0xEA), MEDIA_PLAY_PAUSE(0xCD),
        MEDIA_NEXT_SONG(0xB5), MEDIA_PREVIOUS_SONG(0xB6), KB_KEY_RIGHT(0x4F), KB_KEY_LEFT(0x50), KB_B(0x05);

        private final byte id;

        KeyCode(int id) {
            this.id = (byte) id;
        }

        public byte getId() {
            return id;
        }
    }
}
