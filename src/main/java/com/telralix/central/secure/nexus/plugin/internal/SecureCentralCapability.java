/*
 * Ties the Secure Central service to a capability: activation starts the service and passivation
 * stops it. The capability can activate only while all four conditions hold together: the crypto
 * condition for high-strength RSA keys, a valid license for SecureCentralFeature, an active host,
 * and a condition that passivates it during capability updates. While active, it renders a
 * one-line description and a status template from the service's state. Removing the capability
 * only logs a warning.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.google.common.base.Preconditions;
import com.telralix.central.secure.nexus.plugin.SecureCentralService;
import com.telralix.nexus.plugin.support.capability.CapabilitySupport;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.plugins.capabilities.Condition;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;
import org.sonatype.sisu.goodies.template.TemplateParameters;
import org.sonatype.sisu.goodies.template.TemplateThrowableAdapter;

/**
 * Secure Central capability.
 */
@Named(SecureCentralCapabilityDescriptor.TYPE_ID)
public class SecureCentralCapability
    extends CapabilitySupport<SecureCentralCapabilityConfiguration>
{
  private static final Messages messages = I18N.create(Messages.class);

  private final SecureCentralFeature feature;

  private final SecureCentralService service;

  @Inject
  public SecureCentralCapability(final SecureCentralFeature feature, final SecureCentralService service) {
    this.feature = Preconditions.checkNotNull(feature);
    this.service = Preconditions.checkNotNull(service);
  }

  /**
   * Wraps the raw property map into the typed configuration that the lifecycle callbacks receive.
   */
  @Override
  protected SecureCentralCapabilityConfiguration createConfig(final Map<String, String> properties) {
    return new SecureCentralCapabilityConfiguration(properties);
  }

  /**
   * Start the {@link SecureCentralService} when this capability is activated.
   */
  @Override
  protected void onActivate(final SecureCentralCapabilityConfiguration config) throws Exception {
    service.start();
  }

  /**
   * Stop the {@link SecureCentralService} when this capability is passivated.
   */
  @Override
  protected void onPassivate(final SecureCentralCapabilityConfiguration config) throws Exception {
    service.stop();
  }

  /**
   * Log a warning message if manually removed.
   */
  @Override
  protected void onRemove(final SecureCentralCapabilityConfiguration config) throws Exception {
    // The warning names the capability by the descriptor's localized name, by default Secure
    // Central.
    log.warn(messages.removalWarning(context().descriptor().name()));
  }

  /**
   * Enable this capability if we have a suitable license, etc and it is allowed to be active.
   */
  @Override
  public Condition activationCondition() {
    return conditions().logical().and(
        conditions().crypto().highStrengthCipherKey("RSA"),
        licensingConditions().licenseIsValid(feature),
        conditions().nexus().active(),
        conditions().capabilities().passivateCapabilityDuringUpdate()
    );
  }

  @Override
  protected String renderDescription() throws Exception {
    // Description and status both return null while inactive. For example, a service holding a
    // token and tracking 3 repositories gives Ready: true, Tracked: 3.
    if (context().isActive()) {
      return messages.description(service.getAuthtoken() != null, service.getTrackedRepositories().size());
    }

    return null;
  }

  @Override
  protected String renderStatus() throws Exception {
    if (! context().isActive()) {
      return null;
    }

    // The last failure is wrapped for the template only when present, and the template receives
    // null otherwise; the service object itself is passed whole.
    return render("central-secure-status.vm",
        new TemplateParameters()
            .set("service", service)
            .set("lastFailureCause", service.getLastFailureCause() != null ?
                new TemplateThrowableAdapter(service.getLastFailureCause()) : null)
            .get()
    );
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Ready: %s, Tracked: %s")
    String description(boolean ready, int trackedRepositories);

    @DefaultMessage("The '%s' capability is required for secure.central proxy repositories to function and should not be removed")
    String removalWarning(String capabilityName);
  }
}
