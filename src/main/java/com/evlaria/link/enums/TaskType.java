/*
 * Three task kinds: idle, link and sync.
 */
package com.evlaria.link.enums;

public enum TaskType {
    IDLE,
    LINK,
    SYNC
}
