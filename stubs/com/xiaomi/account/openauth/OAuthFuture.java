// Stand-in for the Xiaomi account sign-in SDK's future: a() blocks until the screen reports.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class OAuthFuture {
  final CompletableFuture<OAuthResult> result = new CompletableFuture<>();

  public OAuthResult a() throws OperationCanceledException, IOException, XMAuthericationException {
    try {
      return result.get();
    } catch (InterruptedException | ExecutionException e) {
      throw new OperationCanceledException(e);
    }
  }
}
