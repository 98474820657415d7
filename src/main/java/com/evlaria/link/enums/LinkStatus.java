/*
 * Two states; UNLINKED is ordinal 0 and LINKED ordinal 1.
 */
package com.evlaria.link.enums;

public enum LinkStatus {
    UNLINKED, LINKED
}
