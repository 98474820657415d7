package com.evlaria.link.enums;

/**
 * Who may link a button, from the server's ownership_code 1207, 1208 and 1209.
 */
public enum ButtonLinkOwnership {
    /**
     * These constants hold no code field; only their names and ordinals tell them apart.
     */
    ButtonLinkOwnershipNoLinking,
    ButtonLinkOwnershipLinkingOnlyOwnerAccount,
    ButtonLinkOwnershipLinkingManyAccount
}
