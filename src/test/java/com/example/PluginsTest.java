/*
 * Drives both plugins through the Example host and checks the lines it prints: answers to Dart's
 * calls, written `channel method -> result`, and calls back to Dart, written `channel <- method
 * args`. Each test starts with fresh singletons and a fresh host, sends calls-file lines or direct
 * calls, and settles so started screens and background work finish before asserting on printed.
 * The sign-in tests follow the code granted by AuthorizeActivity, or an empty code, back through
 * onMiOauthAuthResult; the watch tests check what the connected IQDevice received.
 */
package com.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.alibaba.fastjson.JSON;
import com.example.mi_oauth_kit.CustomizedAuthorizedActivity;
import com.example.wear_kit.GarminManager;
import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.xiaomi.account.openauth.e_2;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Both channels through the plugins, as the example attaches them and plays Dart. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  /**
   * A non-empty JM_WatchId lets the watch-id check pass, so whether a send happens depends only on
   * whether a watch was found.
   */
  private static final String GLUCOSE = "{\"JM_WatchId\":\"a3421feed2\",\"glucose\":6.2,\"trend\":\"flat\"}";

  private Example dart;

  /**
   * Clearing the private static instance fields by reflection gives each test new singletons; a
   * reused ConnectIQ would still list watches connected by an earlier test.
   */
  @Before
  public void startAsANewProcess() throws Exception {
    // GarminManager and ConnectIQ keep one instance a process.
    for (Class<?> type : new Class<?>[] {GarminManager.class, ConnectIQ.class}) {
      Field instance = type.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    dart = new Example();
  }

  /**
   * Settles after every line and returns the host's live printed list, so the result also holds
   * lines printed by earlier run calls in the same test.
   */
  private List<String> run(String... lines) throws InterruptedException {
    for (String line : lines) {
      dart.run(line);
    }
    return dart.printed;
  }

  /**
   * The first watch connected through the shared ConnectIQ; get(0) throws if no watch line has
   * run.
   */
  private IQDevice watch() {
    return ConnectIQ.getInstance(dart.activity, ConnectIQ.IQConnectType.WIRELESS).getConnectedDevices().get(0);
  }

  @Test
  public void bothChannelsAnswerThePlatformVersion() throws Exception {
    assertEquals(List.of("mi_oauth_kit getPlatformVersion -> Android 15", "wear_kit getPlatformVersion -> Android 15"),
        run("mi_oauth_kit getPlatformVersion", "wear_kit getPlatformVersion"));
  }

  @Test
  public void signInSendsBackTheCodeThatTheCustomizedScreenGrants() throws Exception {
    run("mi_oauth_kit miOauthInit {\"appId\":\"2882303761517\",\"redirectUrl\":\"https://example.com/cb\"}");
    assertEquals(List.of("mi_oauth_kit miOauthInit -> null"), dart.printed);
    // Uses call instead of run so the started intent can be peeked before settle, which takes it
    // with getNextStartedActivity and creates the screen.
    dart.call("mi_oauth_kit", "miOauthStart", null);
    Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    assertEquals(CustomizedAuthorizedActivity.class.getName(), request.getComponent().getClassName());
    // The intent carries the init arguments: appId parsed from a string to a long, the redirect
    // URL unchanged, and the scope ids 1 and 3.
    assertArrayEquals(new int[] {1, 3}, request.getIntArrayExtra(e_2.EXTRA_SCOPES));
    assertEquals(2882303761517L, request.getLongExtra(e_2.EXTRA_APP_ID, 0));
    assertEquals("https://example.com/cb", request.getStringExtra(e_2.EXTRA_REDIRECT_URL));
    dart.settle();
    // Three lines: the init answer, the start answer, and the callback sent once the screen's
    // onCreate completed the future with a random UUID without dashes, 32 hex characters that \w+
    // matches.
    assertEquals(3, dart.printed.size());
    assertTrue(dart.printed.get(2), dart.printed.get(2).matches("mi_oauth_kit <- onMiOauthAuthResult \"\\w+\""));
  }

  @Test
  public void signInBeforeInitAnswersAnEmptyCode() throws Exception {
    // Without init, the empty-code callback is expected before the start answer, and no screen is
    // started.
    assertEquals(List.of("mi_oauth_kit <- onMiOauthAuthResult \"\"", "mi_oauth_kit miOauthStart -> null"),
        run("mi_oauth_kit miOauthStart"));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
  }

  @Test
  public void aCancelledSignInSendsBackAnEmptyCode() throws Exception {
    run("mi_oauth_kit miOauthInit {\"appId\":\"1\",\"redirectUrl\":\"r\"}");
    // Dropping the init answer leaves the final assertion seeing only this sign-in.
    dart.printed.clear();
    dart.call("mi_oauth_kit", "miOauthStart", null);
    // The screen is not shown; interrupting the wait cancels the sign-in.
    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Optional<Thread> waiting = Optional.empty();
    // Busy-waits for a thread blocked in OAuthFuture.a; since the intent was already taken, settle
    // never creates the screen that would complete the future.
    while (waiting.isEmpty()) {
      waiting = Thread.getAllStackTraces().entrySet().stream()
          .filter(thread -> Arrays.toString(thread.getValue()).contains("OAuthFuture.a")).map(Map.Entry::getKey).findAny();
    }
    // The interrupt makes result.get throw, which a() turns into OperationCanceledException; the
    // empty code then arrives after the start answer, the reverse of the before-init order.
    waiting.get().interrupt();
    dart.settle();
    assertEquals(List.of("mi_oauth_kit miOauthStart -> null", "mi_oauth_kit <- onMiOauthAuthResult \"\""), dart.printed);
  }

  @Test
  public void otherMethodsAreNotImplemented() throws Exception {
    assertEquals(List.of("mi_oauth_kit miOauthLogout -> not implemented", "wear_kit unknown -> not implemented"),
        run("mi_oauth_kit miOauthLogout", "wear_kit unknown"));
  }

  @Test
  public void initSdkReportsTheSdkReady() throws Exception {
    // The onSdkReady log is expected to follow the initSDK answer.
    assertEquals(List.of("wear_kit initSDK -> null", "wear_kit <- NotifyWearKitLog \"onSdkReady: devices\""),
        run("wear_kit initSDK"));
  }

  @Test
  public void checkWatchIsExistAnswersFalseUntilTheSdkItStartsIsReady() throws Exception {
    // A watch is connected but initSDK never ran, so the first check answers false and the second,
    // once settled, answers true.
    assertEquals(List.of("wear_kit checkWatchIsExist -> false", "wear_kit checkWatchIsExist -> true"),
        run("watch 7 Fenix", "wear_kit checkWatchIsExist", "wear_kit checkWatchIsExist"));
  }

  @Test
  public void refreshCgmGlucoseInfoSendsTheWholeMapToEachWatchFound() throws Exception {
    // The watch is connected and found before the send; the whole parsed map reaches the watch,
    // and the SUCCESS status from sendMessage is the last line.
    run("watch 7 Fenix", "wear_kit initSDK", "wear_kit checkWatchIsExist", "wear_kit refreshCgmGlucoseInfo " + GLUCOSE);
    assertEquals(List.of(JSON.parseObject(GLUCOSE)), watch().received);
    assertEquals("wear_kit <- NotifyWearKitLog \"sendMessageToWatch: SUCCESS\"", dart.printed.get(dart.printed.size() - 1));
  }

  @Test
  public void refreshCgmGlucoseInfoSendsNothingWithoutAFoundWatchOrAWatchId() throws Exception {
    // The watch connects only after the check, so none is found and the refresh prints just its
    // null answer.
    run("wear_kit initSDK", "wear_kit checkWatchIsExist", "watch 7 Fenix");
    int printed = dart.printed.size();
    run("wear_kit refreshCgmGlucoseInfo " + GLUCOSE);
    assertTrue(dart.printed.contains("wear_kit checkWatchIsExist -> false"));
    assertEquals(List.of("wear_kit refreshCgmGlucoseInfo -> null"), dart.printed.subList(printed, dart.printed.size()));
    // With the watch now found, an empty JM_WatchId still blocks the send, and the watch ends with
    // nothing received.
    run("wear_kit checkWatchIsExist", "wear_kit refreshCgmGlucoseInfo {\"JM_WatchId\":\"\"}");
    assertEquals("wear_kit <- NotifyWearKitLog \"watchId is null\"", dart.printed.get(dart.printed.size() - 1));
    assertEquals(List.of(), watch().received);
  }

  @Test
  public void sendMessageOnlyLogsItsMap() throws Exception {
    run("watch 7 Fenix", "wear_kit initSDK", "wear_kit checkWatchIsExist");
    int printed = dart.printed.size();
    // Even with a found watch, sendMessage only answers null: nothing goes back to Dart and
    // nothing reaches the watch.
    run("wear_kit sendMessage " + GLUCOSE);
    assertEquals(List.of("wear_kit sendMessage -> null"), dart.printed.subList(printed, dart.printed.size()));
    assertEquals(List.of(), watch().received);
  }
}
