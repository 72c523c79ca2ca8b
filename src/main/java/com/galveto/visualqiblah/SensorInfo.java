package com.galveto.visualqiblah;

/** One row of the sensors info list: the sensor's type key and its properties as text. */
public class SensorInfo {
  final String type, name, vendor, version, maxRange, resolution, power;

  public SensorInfo(String type, String name, String vendor, String version, String maxRange,
      String resolution, String power) {
    this.type = type;
    this.name = name;
    this.vendor = vendor;
    this.version = version;
    this.maxRange = maxRange;
    this.resolution = resolution;
    this.power = power;
  }
}
