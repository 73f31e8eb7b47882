/*
 * Tests AuthtokenClientImpl against SecureCentralServer, which answers every request to the token
 * and ping paths with 403: the base URI path gains a trailing slash, and a refused token request
 * raises HttpResponseException with that status.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import java.net.URI;

import com.sun.net.httpserver.HttpServer;
import com.telralix.central.secure.nexus.host.PlainHc4Provider;
import com.telralix.central.secure.nexus.host.SecureCentralServer;
import org.apache.http.client.HttpResponseException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class AuthtokenClientImplTest
{
  @Test
  public void baseUriGetsTrailingSlashAndRefusalIsAnHttpResponseException() throws Exception {
    // Port 0 lets the system choose a free port, which the base URI below reads back from the
    // server's address.
    HttpServer server = SecureCentralServer.start(0, "/service");
    try {
      AuthtokenClientImpl client = new AuthtokenClientImpl(new PlainHc4Provider());
      client.setBaseUri(URI.create("http://localhost:" + server.getAddress().getPort() + "/service"));
      assertEquals("/service/", client.getBaseUri().getPath());
      client.getAuthtoken(new byte[]{1});
      fail("refused");
    }
    catch (HttpResponseException e) {
      assertEquals(403, e.getStatusCode());
    }
    finally {
      server.stop(0);
    }
  }
}
