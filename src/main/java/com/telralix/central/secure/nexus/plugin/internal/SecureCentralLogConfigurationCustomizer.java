package com.telralix.central.secure.nexus.plugin.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;

/**
 * A {@link LogConfigurationCustomizer} used to explicitly set the default logging level for our classes
 */
@Singleton
@Named
public class SecureCentralLogConfigurationCustomizer
    implements LogConfigurationCustomizer
{
  @Override
  public void customize(final Configuration configuration) {
    configuration.setLoggerLevel("com.telralix.central.secure", LoggerLevel.DEFAULT);
  }
}
