/*
 * Two plain constants choosing whether a color is given as temperature or RGB.
 */
package com.evlaria.bolt.enums.external;

public enum BoltColorMode {
  TEMPERATURE,
  RGB
}
