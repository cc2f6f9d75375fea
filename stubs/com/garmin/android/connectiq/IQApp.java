// Stand-in for the Connect IQ SDK's IQApp: the app on the watch that a message is for.
package com.garmin.android.connectiq;

public class IQApp {
  /**
   * Drops the id, unlike the SDK's IQApp, which keeps it.
   */
  public IQApp(String applicationId) {}
}
