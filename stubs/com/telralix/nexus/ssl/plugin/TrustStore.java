/*
 * Stand-in for Nexus Pro's SSL plug-in trust store (not served): keeps the keys it is enabled for.
 */
package com.telralix.nexus.ssl.plugin;

import com.telralix.nexus.ssl.model.TrustStoreKey;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Singleton;

@Singleton
public class TrustStore
{
  private final Set<TrustStoreKey> enabled = new CopyOnWriteArraySet<>();

  public void enableFor(final TrustStoreKey key) {
    enabled.add(key);
  }

  public void disableFor(final TrustStoreKey key) {
    enabled.remove(key);
  }

  public boolean isEnabledFor(final TrustStoreKey key) {
    return enabled.contains(key);
  }
}
