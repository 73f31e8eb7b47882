package com.telralix.central.secure.nexus.plugin.internal;

import java.net.URI;

/**
 * Authtoken service client.
 */
public interface AuthtokenClient
{
  /**
   * Fields declared in an interface are implicitly public, static and final constants.
   */
  String AUTHTOKEN_PARAM_NAME = "auth";

  String PONG = "PONG";

  URI getBaseUri();

  void setBaseUri(final URI baseUri);

  /**
   * Request an authtoken.
   */
  String getAuthtoken(final byte[] license) throws Exception;

  /**
   * Ping the authtoken; should return {@link #PONG}.
   */
  String ping(final String authtoken) throws Exception;

  void close();
}
