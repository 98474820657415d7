/*
 * Four plain constants for the pincode operations: set, verify, reset and status query.
 */
package com.evlaria.bolt.enums;

public enum PincodeOperation {
  SET,
  VERIFY,
  RESET,
  GET_STATUS
}
