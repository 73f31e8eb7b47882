/*
 * Keeps a singleton service that holds an authtoken and the set of proxy repository ids whose
 * remote URL falls under the configured base URI. On start it reads the token from the Secure
 * Central capability's properties. If there is none, it starts a fetcher whose callback writes the
 * token back into the capability and records the last failure; otherwise it inspects all
 * repositories at once. While started it listens on the event bus: a license change clears the
 * token, and repository add or update events re-check that one repository. Stop unregisters, stops
 * any fetcher and empties the tracked set.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.telralix.central.secure.nexus.plugin.SecureCentralService;
import com.telralix.nexus.licensing.LicenseChangedEvent;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.codehaus.plexus.util.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.proxy.events.RepositoryConfigurationUpdatedEvent;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.telralix.central.secure.nexus.plugin.SecureCentralPlugin.CONFIG_PREFIX;
import static com.telralix.central.secure.nexus.plugin.internal.Uris.isCompatible;
import static com.telralix.central.secure.nexus.plugin.internal.Uris.normalize;
import static org.sonatype.nexus.plugins.capabilities.support.CapabilityReferenceFilterBuilder.capabilities;

/**
 * Default {@link SecureCentralService}.
 */
@Named
@Singleton
public class SecureCentralServiceImpl
    extends LifecycleSupport
    implements SecureCentralService
{
  /**
   * Base for the injected setting names that choose baseUri and serviceUri, each with the default
   * value given after ":-".
   */
  private static final String CPREFIX = CONFIG_PREFIX + ".secureCentralServiceImpl";

  private final RepositoryRegistry repositoryRegistry;

  private final CapabilityRegistry capabilities;

  private final EventBus eventBus;

  private final Provider<AuthtokenFetcher> authtokenFetcherProvider;

  private final URI baseUri;

  private final URI serviceUri;

  /**
   * Holds repository ids only; copy-on-write lets event handlers change it while getters copy or
   * query it without locking.
   */
  private final Set<String> trackedRepositories = new CopyOnWriteArraySet<>();

  /**
   * Written by setAuthtoken and doStart and read by getAuthtoken without any lock, so the field is
   * volatile.
   */
  private volatile String authtoken;

  /**
   * Non-null only from a doStart that found no stored token until the next doStop.
   */
  private AuthtokenFetcher authtokenFetcher;

  /**
   * Set by the fetcher's failure callback and cleared together with lastFailureDate on a
   * successful fetch.
   */
  private volatile Throwable lastFailureCause;

  private volatile Date lastFailureDate;

  @Inject
  public SecureCentralServiceImpl(final RepositoryRegistry repositoryRegistry,
                                  final CapabilityRegistry capabilities,
                                  final EventBus eventBus,
                                  final Provider<AuthtokenFetcher> authtokenFetcherProvider,
                                  final @Named(CPREFIX + ".baseUri:-" + DEFAULT_BASE_URI + "}") URI baseUri,
                                  final @Named(CPREFIX + ".serviceUri:-" + DEFAULT_SERVICE_URI + "}") URI serviceUri)
  {
    this.repositoryRegistry = checkNotNull(repositoryRegistry);
    this.capabilities = checkNotNull(capabilities);
    this.eventBus = checkNotNull(eventBus);
    this.authtokenFetcherProvider = checkNotNull(authtokenFetcherProvider);

    this.baseUri = normalize(baseUri);
    log.debug("Base URI: {}", this.baseUri);

    this.serviceUri = normalize(serviceUri);
    log.debug("Service URI: {}", this.serviceUri);
  }

  /**
   * Takes the first capability of the Secure Central type, and throws IllegalStateException when
   * none is registered, for example after the capability was deleted.
   */
  private CapabilityReference capabilityReference() {
    Collection<? extends CapabilityReference> refs = capabilities.get(capabilities()
        .withType(SecureCentralCapabilityDescriptor.TYPE));
    checkState(!refs.isEmpty(), "Secure Central capability has been removed");
    return refs.iterator().next();
  }

  @Override
  public URI getBaseUri() {
    return baseUri;
  }

  @Override
  public URI getServiceUri() {
    return serviceUri;
  }

  @Override
  public Throwable getLastFailureCause() {
    return lastFailureCause;
  }

  @Override
  public Date getLastFailureDate() {
    return lastFailureDate;
  }

  @Override
  public void setAuthtoken(final @Nullable String authtoken) {
    // A null token always passes, so invalidation rewrites the configuration even when the token
    // is already null; an equal non-null token skips the write, so passing "abc" while "abc" is
    // stored does nothing.
    if (authtoken == null || !StringUtils.equals(this.authtoken, authtoken)) {
      log.debug("Configuring authtoken");

      // Copies the current properties, changes only the token and writes them back with the same
      // id, enabled flag and notes; a failing update is rethrown unchecked and leaves the field
      // unchanged.
      CapabilityContext cctx = capabilityReference().context();
      SecureCentralCapabilityConfiguration config = new SecureCentralCapabilityConfiguration(cctx.properties());
      config.setAuthtoken(authtoken);
      try {
        capabilities.update(cctx.id(), cctx.isEnabled(), cctx.notes(), config.asMap());
      }
      catch (Exception e) {
        throw Throwables.propagate(e);
      }

      // manually update after updating the capability configuration
      this.authtoken = config.getAuthtoken();
    }
  }

  @Override
  public String getAuthtoken() {
    return authtoken;
  }

  @Override
  public Set<String> getTrackedRepositories() {
    // Returns a snapshot, so callers cannot modify the tracked set and later changes do not show
    // through.
    return ImmutableSet.copyOf(trackedRepositories);
  }

  @Override
  public boolean isTrackedRepository(final String repoId) {
    checkNotNull(repoId);
    return trackedRepositories.contains(repoId);
  }

  @Override
  protected void doStart() throws Exception {
    SecureCentralCapabilityConfiguration config = new SecureCentralCapabilityConfiguration(capabilityReference().context().properties());
    log.debug("Authtoken configured: {}", config.getAuthtoken() != null);
    this.authtoken = config.getAuthtoken();

    if (this.authtoken == null) {
      // A fetcher left over from an earlier start would mean doStop was skipped.
      assert authtokenFetcher == null;
      authtokenFetcher = authtokenFetcherProvider.get();
      authtokenFetcher.setCallback(new AuthtokenFetcher.Callback()
      {
        @Override
        public void onSuccess(final String authtoken) {
          // Goes through setAuthtoken so the fetched token is also saved into the capability
          // configuration.
          setAuthtoken(authtoken);
          lastFailureCause = null;
          lastFailureDate = null;
        }

        @Override
        public void onFailure(final Throwable cause) {
          lastFailureCause = cause;
          lastFailureDate = new Date();
        }
      });
      authtokenFetcher.start();
    }
    else {
      // if we already have authtoken configuration from the capability, attempt to track matching repositories now
      maybeConfigureRepositories();
    }

    // Registration comes last, so events are handled only after the token state has been set up.
    eventBus.register(this);
  }

  @Override
  protected void doStop() throws Exception {
    // Unregistering first stops event handlers from adding ids back after the clear below.
    eventBus.unregister(this);

    if (authtokenFetcher != null) {
      authtokenFetcher.stop();
      authtokenFetcher = null;
    }

    trackedRepositories.clear();
  }

  /**
   * Invalidate current authtoken when a license change occurs.
   */
  @Subscribe
  public void handleEvent(final LicenseChangedEvent event) throws Exception {
    log.debug("License changed, invalidating authtoken");
    setAuthtoken(null);
  }

  /**
   * If a new (proxy) repository is added, attempt to configure as a tracked repository.
   */
  @Subscribe
  public void handleEvent(final RepositoryRegistryEventAdd event) throws Exception {
    maybeConfigureRepository(event.getRepository());
  }

  /**
   * If a (proxy) repository is updated, attempt to configure as a tracked repository.
   */
  @Subscribe
  public void handleEvent(final RepositoryConfigurationUpdatedEvent event) throws Exception {
    maybeConfigureRepository(event.getRepository());
  }

  /**
   * Iterate all proxy repositories and determine which ones should be tracked.
   */
  @Override
  public void configureRepositories() throws Exception {
    // ensureStarted comes from the lifecycle support base and enforces that the service has been
    // started.
    ensureStarted();
    maybeConfigureRepositories();
  }

  private void maybeConfigureRepositories() throws Exception {
    log.debug("Inspecting repositories");
    for (Repository repository : repositoryRegistry.getRepositories()) {
      maybeConfigureRepository(repository);
    }
  }

  /**
   * Determine if a specific repository should or should not be tracked.
   */
  @Override
  public void configureRepository(final Repository repository) throws Exception {
    ensureStarted();
    checkNotNull(repository);
    maybeConfigureRepository(repository);
  }

  /**
   * Any failure, such as a malformed remote URL, is logged and treated as not tracked.
   */
  private boolean shouldTrackRepository(final ProxyRepository repository) {
    try {
      URI repoUri = normalize(repository.getRemoteUrl());
      return isCompatible(baseUri, repoUri);
    }
    catch (Exception e) {
      log.warn("Failed to detect if proxy-repository URL is compatible", e);
      return false;
    }
  }

  private void maybeConfigureRepository(final Repository repository) throws IOException {
    log.debug("Inspecting repository: {}", repository.getId());
    // Returns null for repositories that are not proxies, which are then left out of the set.
    ProxyRepository proxy = repository.adaptToFacet(ProxyRepository.class);
    if (proxy == null) {
      // Only proxy repositories are supported
      return;
    }

    // Re-checking both adds and removes, so an update that moves a proxy's URL outside the base
    // URI drops its id; adding an id twice has no effect.
    boolean track = shouldTrackRepository(proxy);
    if (track) {
      trackedRepositories.add(repository.getId());
    }
    else {
      trackedRepositories.remove(repository.getId());
    }
    log.debug("Tracking: {}", track);
  }
}
