/*
 * Outcomes passed to BoltDeviceActionCallback when a device action completes.
 */
package com.evlaria.bolt.enums.external;

public enum BoltDeviceActionResult {
  SUCCESS,
  TIME_OUT,
  FAILED,
  BLUETOOTH_OFF,
  BLUETOOTH_GATT_ERROR
}
