/*
 * Installs a configuration-properties module, keyed by the plugin's central-secure ID prefix, into
 * the plugin's Guice bindings.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import com.telralix.central.secure.nexus.plugin.SecureCentralPlugin;

import javax.inject.Named;

import org.sonatype.nexus.plugin.support.ConfigurationPropertiesModule;
import org.sonatype.sisu.goodies.inject.ModuleSupport;

/**
 * Guice module for the {@link SecureCentralPlugin}.
 */
@Named
public class SecureCentralModule
    extends ModuleSupport
{
  @Override
  protected void configure() {
    install(new ConfigurationPropertiesModule(SecureCentralPlugin.ID_PREFIX));
  }
}
