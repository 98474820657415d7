/*
 * Holds one sync service UUID in two forms: an uppercase hex string without dashes, and a
 * one-element UUID array.
 */
package com.evlaria.ble.obfuscated;

import java.util.Locale;
import java.util.UUID;

public class ShineSyncUuids {
  public static final String SYNC_SERVICE_UUID_HEX =
      "3dda0001-957f-7d4a-34a6-74696673696d".replace("-", "").toUpperCase(Locale.US);

  public static final UUID[] SYNC_SERVICE_UUIDS = {
      UUID.fromString("3dda0001-957f-7d4a-34a6-74696673696d")};
}
