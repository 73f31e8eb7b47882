/*
 * Supplies a trust store key with the fixed name "securecentral/authtoken", built from the type
 * constant; the static factory just returns a new instance.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.telralix.nexus.ssl.model.TrustStoreKey;

import static java.lang.String.format;

/**
 * Key used by capability to store authentication token.
 */
public class SecureCentralTrustStoreKey
    extends TrustStoreKey
{
  public static final String TYPE = "securecentral";

  public SecureCentralTrustStoreKey() {
    // Every instance is built with this same name string.
    super(format("%s/authtoken", TYPE));
  }

  public static SecureCentralTrustStoreKey secureCentralTrustStoreKey() {
    return new SecureCentralTrustStoreKey();
  }
}
