// Stand-in for the Xiaomi account sign-in SDK's request builder, with the calls that the plugin
// chains. The sign-in service is not to be had: g starts the given screen with the request, and
// that screen (an AuthorizeActivity) grants it.
package com.xiaomi.account.openauth;

import android.app.Activity;
import android.content.Intent;

public class e_2 {
  public static final String EXTRA_REQUEST = "request";
  public static final String EXTRA_APP_ID = "appId";
  public static final String EXTRA_REDIRECT_URL = "redirectUrl";
  public static final String EXTRA_SCOPES = "scopes";

  private long appId;
  private String redirectUrl;
  private int[] scopes;
  private Class<? extends Activity> screen = AuthorizeActivity.class;

  /** The app id. */
  public e_2 c(long appId) {
    this.appId = appId;
    return this;
  }

  /** The redirect URL. */
  public e_2 e(String redirectUrl) {
    this.redirectUrl = redirectUrl;
    return this;
  }

  /** The requested scope ids. */
  public e_2 f(int[] scopes) {
    this.scopes = scopes;
    return this;
  }

  /** The screen that shows the request. */
  public e_2 d(Class<? extends Activity> screen) {
    this.screen = screen;
    return this;
  }

  /** Starts the screen from the activity; the future gets what the screen reports. */
  public OAuthFuture g(Activity activity) {
    OAuthFuture future = new OAuthFuture();
    Intent intent = new Intent(activity, screen)
        .putExtra(EXTRA_REQUEST, AuthorizeActivity.register(future))
        .putExtra(EXTRA_APP_ID, appId)
        .putExtra(EXTRA_REDIRECT_URL, redirectUrl)
        .putExtra(EXTRA_SCOPES, scopes);
    activity.startActivity(intent);
    return future;
  }
}
