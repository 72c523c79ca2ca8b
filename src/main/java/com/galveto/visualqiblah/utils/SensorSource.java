package com.galveto.visualqiblah.utils;

/** The sensor-source singleton DeviceCheckActivity keeps a reference to; it has no other members. */
public enum SensorSource {
  INSTANCE
}
