/*
 * Checks that Uris.normalize resolves dot segments and writes out the default port for http (80)
 * and https (443) while leaving other schemes and explicit ports alone, and that isCompatible
 * accepts a URI only when its scheme, host and port match the base and its path lies under the
 * base path.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import java.net.URI;

import org.junit.Test;

import static com.telralix.central.secure.nexus.plugin.internal.Uris.isCompatible;
import static com.telralix.central.secure.nexus.plugin.internal.Uris.normalize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UrisTest
{
  @Test
  public void normalizeFillsInDefaultPorts() {
    assertEquals(URI.create("http://host:80/a/c"), normalize("http://host/a/b/../c"));
    assertEquals(URI.create("https://host:443/a"), normalize("https://host/a"));
    assertEquals(URI.create("https://host:8443/a"), normalize("https://host:8443/a"));
    assertEquals(URI.create("ftp://host/a"), normalize("ftp://host/a"));
  }

  @Test
  public void compatibleOnlyUnderTheBase() {
    URI base = normalize("https://host/secure");
    assertTrue(isCompatible(base, normalize("https://host:443/secure/maven")));
    // http fails here though the port matches, so the scheme is compared too.
    assertFalse(isCompatible(base, normalize("http://host:443/secure/maven")));
    assertFalse(isCompatible(base, normalize("https://other/secure/maven")));
    assertFalse(isCompatible(base, normalize("https://host:8443/secure/maven")));
    assertFalse(isCompatible(base, normalize("https://host/maven")));
  }
}
