// Stand-in for the Xiaomi account sign-in SDK's screen. The account service is not to be had:
// when it is created, the screen grants the request that started it with a new random code,
// hands the code to the waiting future and finishes.
package com.xiaomi.account.openauth;

import android.app.Activity;
import android.os.Bundle;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthorizeActivity extends Activity {
  private static final Map<String, OAuthFuture> PENDING = new ConcurrentHashMap<>();

  static String register(OAuthFuture future) {
    String request = UUID.randomUUID().toString();
    PENDING.put(request, future);
    return request;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    OAuthFuture future = PENDING.remove(getIntent().getStringExtra(e_2.EXTRA_REQUEST));
    if (future != null) {
      future.result.complete(new OAuthResult(UUID.randomUUID().toString().replace("-", "")));
    }
    finish();
  }
}
