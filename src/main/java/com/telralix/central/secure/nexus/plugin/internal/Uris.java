package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Throwables;

import java.net.URI;
import java.net.URISyntaxException;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * URI helpers.
 */
public class Uris
{
  public static final String HTTP_SCHEME = "http";

  public static final int HTTP_PORT = 80;

  public static final String HTTPS_SCHEME = "https";

  public static final int HTTPS_PORT = 443;

  /**
   * Normalize a URI; defaulting protocol port if not specified and missing.
   */
  public static URI normalize(final URI uri) {
    checkNotNull(uri);

    URI normalized = uri.normalize();
    if (normalized.getPort() == -1) {
      int port;
      String scheme = normalized.getScheme();
      if (HTTP_SCHEME.equals(scheme)) {
        port = HTTP_PORT;
      }
      else if (HTTPS_SCHEME.equals(scheme)) {
        port = HTTPS_PORT;
      }
      else {
        // unknown scheme; return URI as-is
        return normalized;
      }

      try {
        return new URI(normalized.getScheme(), normalized.getUserInfo(), normalized.getHost(), port, normalized.getPath(), normalized.getQuery(), normalized.getFragment());
      }
      catch (URISyntaxException e) {
        throw Throwables.propagate(e);
      }
    }

    return normalized;
  }

  /**
   * Normalize a URI; defaulting protocol port if not specified and missing.
   */
  public static URI normalize(final String uri) {
    // URI.create throws IllegalArgumentException for a malformed string.
    return normalize(URI.create(uri));
  }

  /**
   * Check if target URI is compatible with base URI.
   *
   * Base and target are consider compatible if their scheme/host/port is the same, and the targets ascii path
   * starts with the base URI ascii path.
   */
  public static boolean isCompatible(final URI baseUri, final URI targetUri) {
    checkNotNull(baseUri);
    checkNotNull(targetUri);

    return targetUri.getScheme().equals(baseUri.getScheme()) &&
        targetUri.getHost().equals(baseUri.getHost()) &&
        targetUri.getPort() == baseUri.getPort() &&
        targetUri.toASCIIString().startsWith(baseUri.toASCIIString());
  }
}
