// Stand-in for the Xiaomi account sign-in SDK's result of a granted sign-in.
package com.xiaomi.account.openauth;

public class OAuthResult {
  private final String code;

  OAuthResult(String code) {
    this.code = code;
  }

  /** The authorisation code. */
  public String d() {
    return code;
  }
}
