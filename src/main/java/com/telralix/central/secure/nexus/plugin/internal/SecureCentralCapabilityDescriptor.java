/*
 * Describes the Secure Central capability type to the capability framework: its type id, localized
 * name, a single authtoken text field, an about page and a Security category tag. It is exposed
 * but hidden. For a new capability, its validator combines the hex authtoken check with a rule
 * allowing only one capability of this type; validating an existing capability applies the
 * authtoken check alone.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.capability.support.CapabilityDescriptorSupport;
import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.formfields.StringTextFormField;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.CapabilityType;
import org.sonatype.nexus.plugins.capabilities.Tag;
import org.sonatype.nexus.plugins.capabilities.Taggable;
import org.sonatype.nexus.plugins.capabilities.Validator;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

/**
 * Descriptor for the {@link SecureCentralCapability} capability.
 */
@Named(SecureCentralCapabilityDescriptor.TYPE_ID)
@Singleton
public class SecureCentralCapabilityDescriptor
    extends CapabilityDescriptorSupport
    implements Taggable
{
  @NonNls
  public static final String TYPE_ID = "central-secure";

  /**
   * Derived from TYPE_ID and also passed to the uniqueness rule, so that rule counts capabilities
   * of exactly this type.
   */
  public static final CapabilityType TYPE = CapabilityType.capabilityType(TYPE_ID);

  private static final Messages messages = I18N.create(Messages.class);

  private final FormField authtoken;

  public SecureCentralCapabilityDescriptor() {
    setExposed(true);
    setHidden(true);

    // The field name matches the configuration's AUTHTOKEN key, so a value entered here reaches
    // SecureCentralCapabilityConfiguration and AuthtokenValidator under the same property.
    authtoken = new StringTextFormField(
        SecureCentralCapabilityConfiguration.AUTHTOKEN,
        messages.authtokenLabel(),
        messages.authtokenHelp(),
        false
    );
  }

  @Override
  public CapabilityType type() {
    return TYPE;
  }

  @Override
  public String name() {
    return messages.name();
  }

  @Override
  public List<FormField> formFields() {
    return Arrays.asList(authtoken);
  }

  @Override
  public Validator validator() {
    return validators().logical().and(
        new AuthtokenValidator(SecureCentralCapabilityConfiguration.AUTHTOKEN),
        // NOTE: Only 1 is allowed
        validators().capability().uniquePer(TYPE)
    );
  }

  @Override
  public Validator validator(final CapabilityIdentity id) {
    // For an existing capability only the token format is checked; the one-per-type rule is not
    // applied here.
    return new AuthtokenValidator(SecureCentralCapabilityConfiguration.AUTHTOKEN);
  }

  @Override
  protected String renderAbout() throws Exception {
    return render("central-secure-about.vm");
  }

  @Override
  public Set<Tag> getTags() {
    return Tag.tags(Tag.categoryTag("Security"));
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Secure Central")
    String name();

    @DefaultMessage("Authtoken")
    String authtokenLabel();

    @DefaultMessage("URL query string parameter to provide authentication to Secure Central. This value is automatically configured dynamically based on the currently installed license.")
    String authtokenHelp();
  }
}
