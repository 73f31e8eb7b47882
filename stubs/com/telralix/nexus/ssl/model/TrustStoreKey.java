/*
 * Stand-in for Nexus Pro's SSL plug-in model (not served): a trust-store key, equal by name.
 */
package com.telralix.nexus.ssl.model;

import static com.google.common.base.Preconditions.checkNotNull;

public class TrustStoreKey
{
  /**
   * HTTP context attribute naming the key whose trust store a request uses.
   */
  public static final String HTTP_CTX_KEY = TrustStoreKey.class.getName();

  private final String name;

  public TrustStoreKey(final String name) {
    this.name = checkNotNull(name);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof TrustStoreKey && name.equals(((TrustStoreKey) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
