/*
 * Runs a background periodic task that exchanges the installed license for an authtoken, verifies
 * it with a ping, and hands the result to a callback. Start requires setCallback to have been
 * called first; it enables the Secure Central trust store and launches the task, and stop cancels
 * the task and disables the trust store again. Each run builds a client from the provider, points
 * it at the service URI and closes it afterwards. A verified token cancels the task, while a
 * failure is reported and doContinue pauses for the configured delay between runs.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.telralix.central.secure.nexus.plugin.SecureCentralService;
import com.telralix.nexus.ssl.plugin.TrustStore;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.licensing.product.util.LicenseContent;
import org.sonatype.sisu.goodies.common.Time;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;
import org.sonatype.sisu.goodies.thread.PeriodicThreadSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.telralix.central.secure.nexus.plugin.SecureCentralPlugin.CONFIG_PREFIX;

/**
 * {@link AuthtokenFetcher} implementation.
 */
@Named
public class AuthtokenFetcherImpl
    extends LifecycleSupport
    implements AuthtokenFetcher
{
  /**
   * Since CONFIG_PREFIX is ${central-secure, the delay binding in the constructor becomes
   * ${central-secure.authtokenFetcherImpl.delay:-1min}, a placeholder that falls back to 1min when
   * the property is unset.
   */
  private static final String CPREFIX = CONFIG_PREFIX + ".authtokenFetcherImpl";

  private final Provider<AuthtokenClient> authtokenClientProvider;

  private final URI serviceUri;

  private final LicenseContent licenseContent;

  private final Time delay;

  private final TrustStore trustStore;

  /**
   * Set once by setCallback; a second call fails its state check.
   */
  private Callback callback;

  /**
   * Null before start and after stop; fetchAuthtoken also reads it to cancel the task after a
   * success.
   */
  private PeriodicThreadSupport task;

  @Inject
  public AuthtokenFetcherImpl(
      final SecureCentralService service,
      final Provider<AuthtokenClient> authtokenClientProvider,
      final LicenseContent licenseContent,
      final @Named(CPREFIX + ".delay:-1min}") Time delay,
      final TrustStore trustStore)
  {
    this.authtokenClientProvider = checkNotNull(authtokenClientProvider);
    this.licenseContent = checkNotNull(licenseContent);
    this.delay = checkNotNull(delay);
    log.debug("Delay: {}", delay);
    this.serviceUri = service.getServiceUri();
    log.debug("Service URI: {}", serviceUri);
    this.trustStore = checkNotNull(trustStore);
  }

  @Override
  public void setCallback(final Callback callback) {
    // Only one callback may be set per instance, and null is rejected.
    checkState(this.callback == null);
    this.callback = checkNotNull(callback);
  }

  private Callback getCallback() {
    checkState(callback != null);
    return callback;
  }

  /**
   * A client is obtained and configured for each run and is closed by the caller when the run
   * ends.
   */
  private AuthtokenClient createClient() {
    AuthtokenClient client = authtokenClientProvider.get();
    client.setBaseUri(serviceUri);
    return client;
  }

  @Override
  protected void doStart() throws Exception {
    // NOTE: Force validation of the callback before we start
    getCallback();

    // NOTE: enable the Secure Central trust-store when starting service
    trustStore.enableFor(SecureCentralTrustStoreKey.secureCentralTrustStoreKey());

    task = new PeriodicThreadSupport()
    {
      {
        setName(nameOf(AuthtokenFetcherImpl.class, "-task"));
      }

      @Override
      protected void doTask() throws Exception {
        AuthtokenClient client = createClient();
        try {
          fetchAuthtoken(client);
        }
        finally {
          // The client is closed whether or not the fetch throws.
          client.close();
        }
      }

      @Override
      protected void doContinue() throws Exception {
        pause(delay);
      }
    };
    task.start();
  }

  @Override
  protected void doStop() throws Exception {
    // Acts only when start created a task; the trust store is disabled in the same branch, pairing
    // with the enable in doStart.
    if (task != null) {
      task.cancel();
      task = null;

      // NOTE: disable the Secure Central trust-store when stopping service
      trustStore.disableFor(SecureCentralTrustStoreKey.secureCentralTrustStoreKey());
    }
  }

  /**
   * Null or empty license content throws here, and fetchAuthtoken reports that as a failure
   * through the callback.
   */
  private byte[] getLicenseRawBytes() {
    byte[] bytes = licenseContent.raw();
    checkNotNull(bytes, "License content missing");
    checkArgument(bytes.length != 0, "License content empty");

    if (log.isTraceEnabled()) {
      log.trace("License: {} bytes", bytes.length);
    }

    return bytes;
  }

  private void fetchAuthtoken(final AuthtokenClient client) throws Exception {
    log.debug("Attempting to fetch authtoken");
    try {
      String authtoken = client.getAuthtoken(getLicenseRawBytes());
      log.debug("Fetched authtoken");

      // A token is accepted only after the service answers its ping with PONG; otherwise the
      // RuntimeException from validate goes to onFailure.
      validate(client, authtoken);

      // Stops further periodic runs once a verified token is obtained; task may already be null if
      // stop has run.
      if (task != null) {
        task.cancel();
      }

      getCallback().onSuccess(authtoken);
    }
    catch (Exception e) {
      // The stack trace is logged only at debug level; otherwise just the exception's string form
      // is logged.
      if (log.isDebugEnabled()) {
        log.warn("Failed to fetch authtoken", e);
      }
      else {
        log.warn("Failed to fetch authtoken: " + e);
      }
      // The task is not cancelled on failure, so another attempt follows after the pause in
      // doContinue.
      getCallback().onFailure(e);
    }
  }

  private void validate(final AuthtokenClient client, final String authtoken) throws Exception {
    String result = client.ping(authtoken);
    if (!AuthtokenClient.PONG.equals(result)) {
      throw new RuntimeException("Authtoken verification failed; result: " + result);
    }
  }
}
