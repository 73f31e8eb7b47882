/*
 * Identifies the plugin to the host by group and artifact id, is created eagerly as a singleton,
 * and holds constants that other classes use for configuration lookup.
 */
package com.telralix.central.secure.nexus.plugin;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.sisu.EagerSingleton;
import org.jetbrains.annotations.NonNls;
import org.sonatype.nexus.plugin.PluginIdentity;

/**
 * Tag class for the plugin.
 */
@Named
@EagerSingleton
public class SecureCentralPlugin
    extends PluginIdentity
{
  /**
   * Passed to ConfigurationPropertiesModule by SecureCentralModule.
   */
  @NonNls
  public static final String ID_PREFIX = "central-secure";

  @NonNls
  public static final String GROUP_ID = "com.telralix.nexus.plugins";

  @NonNls
  public static final String ARTIFACT_ID = "nexus-centralsecure-plugin";

  /**
   * Configuration prefix for this plugin.
   */
  @NonNls
  public static final String CONFIG_PREFIX = "${central-secure";

  @Inject
  public SecureCentralPlugin() throws Exception {
    super(GROUP_ID, ARTIFACT_ID);
  }
}
