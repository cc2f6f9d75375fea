package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.alibaba.fastjson.JSON;
import com.example.mi_oauth_kit.MiOauthKitPlugin;
import com.example.wear_kit.WearKitPlugin;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the Flutter engine's part and Dart's. It attaches both plugins as the engine
 * does, runs the calls in the file named by -Dcalls, and prints each answer and each call that
 * comes back to Dart. A line is `<channel> <method> [JSON object of arguments]`, or
 * `watch <id> <name>`, which connects a watch.
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements BinaryMessenger {
  /**
   * One handler per channel name; a later registration for the same channel replaces the earlier
   * one, and a null one removes it.
   */
  final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  /** Each line printed so far. */
  final List<String> printed = new CopyOnWriteArrayList<>();
  /**
   * Field initialisers run before the constructor body, so the activity is already created and set
   * up when the plugins are attached to it.
   */
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  public Example() {
    FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(), this);
    MiOauthKitPlugin miOauth = new MiOauthKitPlugin();
    WearKitPlugin wearKit = new WearKitPlugin();
    miOauth.onAttachedToEngine(binding);
    wearKit.onAttachedToEngine(binding);
    // ActivityPluginBinding has only getActivity, so a lambda serves as the binding.
    miOauth.onAttachedToActivity(() -> activity);
    wearKit.onAttachedToActivity(() -> activity);
  }

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, MethodCall call) {
    // Plugins must call Dart on the main thread; a call from any other thread throws here instead
    // of being printed.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Not on the main thread");
    }
    print(channel + " <- " + call.method + " " + JSON.toJSONString(call.arguments));
  }

  void print(String line) {
    System.out.println(line);
    printed.add(line);
  }

  /** Makes a call from Dart, without waiting for what it starts. */
  void call(String channel, String method, Object arguments) {
    // A channel that no plugin registered gives null here, so such a line throws
    // NullPointerException.
    handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        print(channel + " " + method + " -> " + result);
      }

      @Override
      public void notImplemented() {
        print(channel + " " + method + " -> not implemented");
      }
    });
  }

  /**
   * As Android would: lets background work end, runs the main looper and launches each activity
   * started, until a few rounds in a row find nothing to do.
   */
  void settle() throws InterruptedException {
    // The sleep sits in the update clause, so it follows every round; five quiet rounds in a row
    // mean a settle takes at least about 100 ms.
    for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
      // Busy is judged before idle() drains the looper, so work queued by the round before still
      // counts.
      boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || backgroundWorkRuns();
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (started != null) {
        busy = true;
        // Only onCreate runs, which is enough for a screen that finishes its work there.
        Robolectric.buildActivity(activityClass(started), started).create();
      }
      // Any busy round starts the count of quiet rounds again.
      quiet = busy ? 0 : quiet + 1;
    }
  }

  private static boolean backgroundWorkRuns() {
    // Only RUNNABLE workers count, so a thread blocked waiting on a future does not keep settle
    // going.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
        thread.getName().startsWith("DefaultDispatcher-worker") && thread.getState() == Thread.State.RUNNABLE);
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Activity> activityClass(Intent intent) {
    try {
      return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs one line of a calls file, then lets what it started end. */
  void run(String line) throws InterruptedException {
    // The limit of 3 keeps a JSON argument, or a watch name, whole even when it holds spaces.
    String[] parts = line.trim().split("\\s+", 3);
    if (parts[0].equals("watch")) {
      ConnectIQ.getInstance(activity, ConnectIQ.IQConnectType.WIRELESS)
          .connect(new IQDevice(Long.parseLong(parts[1]), parts[2]));
    } else {
      call(parts[0], parts[1], parts.length > 2 ? JSON.parseObject(parts[2]) : null);
    }
    settle();
  }

  @Test
  public void start() throws Exception {
    // Without -Dcalls, example/calls.txt is read. Lines are checked untrimmed, so a "#" after
    // leading spaces is not a comment.
    for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "example/calls.txt")))) {
      if (!line.isBlank() && !line.startsWith("#")) {
        run(line);
      }
    }
  }
}
