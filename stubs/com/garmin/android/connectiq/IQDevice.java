// Stand-in for the Connect IQ SDK's IQDevice: a watch, which keeps the messages it received.
package com.garmin.android.connectiq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IQDevice {
  private final long deviceIdentifier;
  private final String friendlyName;
  public final List<Object> received = new CopyOnWriteArrayList<>();

  public IQDevice(long deviceIdentifier, String friendlyName) {
    this.deviceIdentifier = deviceIdentifier;
    this.friendlyName = friendlyName;
  }

  @Override
  public String toString() {
    return friendlyName + " (" + deviceIdentifier + ")";
  }
}
