/*
 * Talks to the authtoken service over HTTP. setBaseUri must run first, because every request URI
 * is built by appending a relative path, and optionally a query, to the stored base URI.
 * getAuthtoken posts the raw license bytes as an octet stream to public/authtoken, and ping sends
 * the token as a query parameter to ping. Both go through requestString, which returns the body on
 * 200 and throws HttpResponseException otherwise. close drops the client, after which both calls
 * fail their state check.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.telralix.nexus.ssl.model.TrustStoreKey;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.sisu.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Authtoken {@link AuthtokenClient} implementation using {@link HttpClient}.
 */
@Named
public class AuthtokenClientImpl
    extends ComponentSupport
    implements AuthtokenClient
{
  /**
   * Created once in the constructor and set to null by close; ping and getAuthtoken test it with
   * checkState.
   */
  private HttpClient client;

  private URI baseUri;

  @Inject
  public AuthtokenClientImpl(final Hc4Provider clientProvider) {
    checkNotNull(clientProvider);
    this.client = clientProvider.createHttpClient();
  }

  @Override
  public URI getBaseUri() {
    return baseUri;
  }

  @Override
  public void setBaseUri(final URI baseUri) {
    checkNotNull(baseUri);
    // NOTE: Ensure that we always have a trailing / on the base URI
    if (!(baseUri.toASCIIString().endsWith("/"))) {
      this.baseUri = URI.create(baseUri.toASCIIString() + "/");
    }
    else {
      this.baseUri = baseUri;
    }
  }

  @Override
  public void close() {
    if (client != null) {
      // From here on, ping and getAuthtoken throw IllegalStateException.
      client = null;
    }
  }

  /**
   * Needs setBaseUri to have run; with a null base URI this throws NullPointerException.
   */
  private URI location(final String path) {
    return URI.create(baseUri.toASCIIString() + path);
  }

  /**
   * The query is appended exactly as given, with no encoding step here.
   */
  private URI location(final String path, final String query) {
    return URI.create(baseUri.toASCIIString() + path + "?" + query);
  }

  private String requestString(final HttpUriRequest request) throws IOException {
    request.setHeader(HttpHeaders.ACCEPT, "text/plain");

    // A fresh context per request, so the trust-store attribute applies only to this call.
    HttpContext httpContext = new BasicHttpContext();
    httpContext.setAttribute(TrustStoreKey.HTTP_CTX_KEY, SecureCentralTrustStoreKey.secureCentralTrustStoreKey());

    HttpResponse response = client.execute(request, httpContext);
    StatusLine status = response.getStatusLine();
    HttpEntity entity = response.getEntity();
    // Only 200 counts as success; any other status, including other 2xx codes, ends in an
    // exception.
    if (status.getStatusCode() == HttpStatus.SC_OK) {
      return EntityUtils.toString(entity);
    }

    if (log.isDebugEnabled()) {
      log.debug("HTTP Response: \n" + EntityUtils.toString(entity));
    }

    // The body is consumed before throwing so the underlying connection can be released.
    EntityUtils.consume(entity);
    throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
  }

  @Override
  public String ping(final String authtoken) throws Exception {
    checkNotNull(authtoken);
    checkState(client != null);

    // For a token abc this builds the base URI plus ping?NAME=abc, where NAME is
    // AUTHTOKEN_PARAM_NAME from the interface.
    HttpGet request = new HttpGet(location("ping", String.format("%s=%s", AUTHTOKEN_PARAM_NAME, authtoken)));

    return requestString(request);
  }

  @Override
  public String getAuthtoken(final byte[] license) throws Exception {
    checkNotNull(license);
    // An empty license is rejected with IllegalArgumentException before any request is sent.
    checkArgument(license.length != 0);
    checkState(client != null);

    HttpPost request = new HttpPost(location("public/authtoken"));

    ByteArrayEntity entity = new ByteArrayEntity(license);
    entity.setContentType("application/octet-stream");
    request.setEntity(entity);

    return requestString(request);
  }
}
