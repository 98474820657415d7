package com.evlaria.ble.obfuscated;

/**
 * Plays or stops an LED animation, in the animation family of ActivateRequest and
 * DisplayPairAnimationRequest (2, -15, sub): sub-command 6 plays [animation, repeat], 7 stops
 * (both chosen).
 */
public class LedRequest extends ConfigRequest {
    public LedRequest() {
        super(-15, 6);
    }

    public void setAnimation(short animation, short repeat) {
        // subCommand must be set before build, which writes it to index 2.
        subCommand = 6;
        build(2, 2).put(3, ByteUtils.shortToByte(animation)).put(4, ByteUtils.shortToByte(repeat));
    }

    public void setStop() {
        subCommand = 7;
        // Stop carries no value, so the frame is just the three header bytes.
        build(2, 0);
    }
}
