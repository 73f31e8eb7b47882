/*
 * Stand-in for the Nexus host's HTTP client provider (Nexus does not run here): a plain httpclient client.
 */
package com.telralix.central.secure.nexus.host;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

public class PlainHc4Provider
    implements Hc4Provider
{
  @Override
  public HttpClient createHttpClient() {
    return HttpClients.createDefault();
  }

  @Override
  public HttpClient createHttpClient(final boolean reuseConnections) {
    throw new UnsupportedOperationException();
  }

  @Override
  public HttpClient createHttpClient(final RemoteStorageContext context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Builder prepareHttpClient(final RemoteStorageContext context) {
    throw new UnsupportedOperationException();
  }
}
