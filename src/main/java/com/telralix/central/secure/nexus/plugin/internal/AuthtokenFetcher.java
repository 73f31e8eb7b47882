/*
 * Declares a startable, stoppable component that fetches an authtoken and reports the outcome
 * through a callback.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Fetches an authtoken.
 */
public interface AuthtokenFetcher
    extends Lifecycle
{
  void setCallback(final Callback callback);

  public static interface Callback
  {
    void onSuccess(final String authtoken);

    void onFailure(final Throwable cause);
  }
}
