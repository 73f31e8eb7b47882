package com.telralix.central.secure.nexus.plugin;

import java.net.URI;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.lifecycle.Lifecycle;

/**
 * Secure Central service.
 */
public interface SecureCentralService
    extends Lifecycle
{
  String DEFAULT_BASE_URI = "https://secure.central.telralix.com:443";

  String DEFAULT_SERVICE_URI = DEFAULT_BASE_URI + "/service";

  /**
   * The configured base URI for Secure Central.
   */
  URI getBaseUri();

  /**
   * The configured service URI for Secure Central.
   */
  URI getServiceUri();

  /**
   * If {@link #getAuthtoken()} is null; the last failure cause.
   */
  Throwable getLastFailureCause();

  /**
   * If {@link #getAuthtoken()} is null; the last failure date.
   */
  Date getLastFailureDate();

  /**
   * Set the / an authtoken, may be un-set which will clear.
   */
  void setAuthtoken(final @Nullable String authtoken);

  /**
   * The current / active authtoken; if configured, may be null.
   */
  String getAuthtoken();

  /**
   * Return the IDs of the repositories now being watched.
   */
  Set<String> getTrackedRepositories();

  /**
   * Check to see if a repository is tracked.
   */
  boolean isTrackedRepository(final String id);

  /**
   * Configure all proxy-repositories registered with the NXRM instance.
   */
  void configureRepositories() throws Exception;

  /**
   * Configure a single proxy repository.
   */
  void configureRepository(final Repository repository) throws Exception;
}
