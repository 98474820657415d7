/*
 * Text command prefixes, each ending in a comma, for reading one device information field.
 */
package com.evlaria.bolt.enums;

public enum InfoCommand {
  FIRMWARE_VERSION("RDVER,"),
  SERIAL_NUMBER("GETSN,"),
  MAC_ADDRESS("RDMAC,");

  public final String command;

  InfoCommand(String command) {
    this.command = command;
  }
}
