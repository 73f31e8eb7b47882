/*
 * Defines the licensed feature that SecureCentralCapability's license condition checks. It is
 * identified as central-secure, and its localized name, short name and description are resolved
 * once, when the class is initialized.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NonNls;
import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.sisu.goodies.i18n.I18N;
import org.sonatype.sisu.goodies.i18n.MessageBundle;

@Named(SecureCentralFeature.ID)
@Singleton
public class SecureCentralFeature
    extends AbstractFeature
{
  @NonNls
  public static final String ID = "central-secure";

  /**
   * Must stay above the constants below, because static initializers run in order and those
   * constants call into messages.
   */
  private static final Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  private static interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Secure Central Plugin")
    String description();

    @DefaultMessage("Secure Central")
    String name();

    @DefaultMessage("Secure Central")
    String shortName();
  }
}
