package com.evlaria.link.enums;

public enum ShineManagerState {
    SCANNING,       // scanning and found shine
    TRYING,         // scanning but didn't find wanted shine
    CONNECTING,     // found shine and try to connect
    CONNECTED,
    DISCONNECTED,
    CLOSED,
    SYNCING
}
