// Stand-in for the Garmin Connect IQ mobile SDK, with the members that the plugin calls. The phone
// app and the watches are not to be had: the host connects a watch with connect, and a connected
// watch keeps each message that it is sent.
package com.garmin.android.connectiq;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectIQ {
  public enum IQConnectType { WIRELESS }

  public enum IQSdkErrorStatus {}

  public enum IQMessageStatus { SUCCESS, FAILURE_DEVICE_NOT_CONNECTED }

  public interface ConnectIQListener {
    void onSdkReady();

    void onSdkShutDown();

    void onInitializeError(IQSdkErrorStatus status);
  }

  public interface IQSendMessageListener {
    void onMessageStatus(IQDevice device, IQApp app, IQMessageStatus status);
  }

  private static ConnectIQ instance;

  private final List<IQDevice> connected = new CopyOnWriteArrayList<>();

  public static synchronized ConnectIQ getInstance(Context context, IQConnectType type) {
    if (instance == null) {
      instance = new ConnectIQ();
    }
    return instance;
  }

  public void initialize(Context context, boolean autoUI, ConnectIQListener listener) {
    // Calls onSdkReady at once, inside initialize, unlike the SDK, which reports readiness later.
    listener.onSdkReady();
  }

  /** Connects a watch, as pairing it with the phone would. */
  public void connect(IQDevice device) {
    connected.add(device);
  }

  public List<IQDevice> getConnectedDevices() {
    return new ArrayList<>(connected);
  }

  public void sendMessage(IQDevice device, IQApp app, Object message, IQSendMessageListener listener) {
    IQMessageStatus status = IQMessageStatus.FAILURE_DEVICE_NOT_CONNECTED;
    if (connected.contains(device)) {
      device.received.add(message);
      status = IQMessageStatus.SUCCESS;
    }
    listener.onMessageStatus(device, app, status);
  }
}
