/*
 * Holds the capability's single authtoken property and turns an empty value into null both when it
 * is built from a property map and when it is set. asMap writes the token back under the same key.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityConfigurationSupport;

/**
 * Typed configuration for the {@link SecureCentralCapability} capability.
 */
public class SecureCentralCapabilityConfiguration
    extends CapabilityConfigurationSupport
{
  @NonNls
  public static final String AUTHTOKEN = "authtoken";

  private String authtoken;

  public SecureCentralCapabilityConfiguration(final Map<String, String> properties) {
    Preconditions.checkNotNull(properties);
    this.authtoken = parseAuthtoken(properties.get(AUTHTOKEN));
  }

  public String getAuthtoken() {
    return authtoken;
  }

  public SecureCentralCapabilityConfiguration setAuthtoken(final String authtoken) {
    this.authtoken = parseAuthtoken(authtoken);
    return this;
  }

  /**
   * isEmpty comes from the support base class; whatever it treats as empty becomes null, and any
   * other value is kept unchanged.
   */
  private String parseAuthtoken(final String value) {
    if (isEmpty(value)) {
      return null;
    }
    return value;
  }

  public Map<String, String> asMap() {
    Map<String, String> props = Maps.newHashMap();
    // A null token is stored as a null map value rather than left out, so the returned map always
    // contains the key.
    props.put(AUTHTOKEN, authtoken);
    return props;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" +
        AUTHTOKEN + "=" + authtoken +
        '}';
  }
}
