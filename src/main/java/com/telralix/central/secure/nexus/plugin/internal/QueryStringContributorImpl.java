package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;
import com.telralix.central.secure.nexus.plugin.SecureCentralService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;
import org.sonatype.nexus.proxy.storage.remote.http.QueryStringContributor;
import org.sonatype.sisu.goodies.common.ComponentSupport;

/**
 * Query parameter contributor for Secure Central proxy repositories.
 */
@Named
@Singleton
public class QueryStringContributorImpl
    extends ComponentSupport
    implements QueryStringContributor
{
  private final SecureCentralService service;

  @Inject
  public QueryStringContributorImpl(final SecureCentralService service) {
    this.service = Preconditions.checkNotNull(service);
  }

  @Override
  public String getQueryString(final RemoteStorageContext ctx, final ProxyRepository repository) {
    // NOTE: This is going to be called rather frequently, so avoid logging except where it's weird
    if (!service.isTrackedRepository(repository.getId())) {
      // NOTE: This is okay, nothing to add if repo is not tracked
      return null;
    }

    String authtoken = service.getAuthtoken();
    if (authtoken == null) {
      // NOTE: This is okay-ish; if an authtoken has not yet been configured this can happen, but if users do not
      // NOTE: provide a valid license key we won't be able to resolve anything from Secure Central
      log.warn("Authtoken is not available for tracked repository: {}", repository.getId());
      return null;
    }

    return AuthtokenClient.AUTHTOKEN_PARAM_NAME + "=" + authtoken;
  }
}
