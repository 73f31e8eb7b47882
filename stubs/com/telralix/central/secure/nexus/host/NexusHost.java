/*
 * Stand-in for the Nexus Repository Manager 2 Pro host, which no registry serves and which does not run here: it
 * does the host's part for this plug-in and no more. It boots the plug-in from its jar's Sisu index beside the real
 * capability framework and the host stand-ins, creates the "Secure Central" capability, posts NexusStartedEvent and
 * prints what the plug-in offers. The capability's activation condition decides whether it is active.
 * Usage: <conf-dir> [--authtoken HEX] [repo-id[=remote-url]]...
 */
package com.telralix.central.secure.nexus.host;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Singleton;

import ch.qos.logback.classic.Level;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;
import com.telralix.central.secure.nexus.plugin.SecureCentralPlugin;
import com.telralix.central.secure.nexus.plugin.SecureCentralService;
import com.telralix.central.secure.nexus.plugin.internal.SecureCentralCapabilityConfiguration;
import com.telralix.central.secure.nexus.plugin.internal.SecureCentralCapabilityDescriptor;
import com.telralix.central.secure.nexus.plugin.internal.SecureCentralFeature;
import org.apache.velocity.app.VelocityEngine;
import org.eclipse.sisu.BeanEntry;
import org.eclipse.sisu.inject.BeanLocator;
import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.ParameterKeys;
import org.eclipse.sisu.wire.WireModule;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.licensing.product.util.LicenseContent;
import org.sonatype.nexus.apachehttpclient.Hc4Provider;
import org.sonatype.nexus.log.LogConfigurationCustomizer;
import org.sonatype.nexus.log.LoggerLevel;
import org.sonatype.nexus.plugin.internal.SharedTemplateEngineProvider;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptorRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityFactoryRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.ValidatorRegistry;
import org.sonatype.nexus.plugins.capabilities.internal.ActivationConditionHandlerFactory;
import org.sonatype.nexus.plugins.capabilities.internal.DefaultCapabilityRegistry;
import org.sonatype.nexus.plugins.capabilities.internal.ValidityConditionHandlerFactory;
import org.sonatype.nexus.plugins.capabilities.internal.condition.NexusIsActiveCondition;
import org.sonatype.nexus.plugins.capabilities.internal.storage.CapabilityStorage;
import org.sonatype.nexus.plugins.capabilities.internal.validator.ValidatorFactory;
import org.sonatype.nexus.proxy.events.NexusStartedEvent;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.remote.http.QueryStringContributor;
import org.sonatype.nexus.velocity.VelocityEngineProvider;
import org.sonatype.plexus.components.cipher.DefaultPlexusCipher;
import org.sonatype.plexus.components.cipher.PlexusCipher;
import org.sonatype.sisu.goodies.crypto.CryptoHelper;
import org.sonatype.sisu.goodies.crypto.internal.CryptoHelperImpl;
import org.sonatype.sisu.goodies.eventbus.EventBus;
import org.sonatype.sisu.goodies.eventbus.internal.DefaultEventBus;
import org.sonatype.sisu.goodies.eventbus.internal.ReentrantGuavaEventBus;
import org.sonatype.sisu.goodies.template.TemplateEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NexusHost
{
  /**
   * The installed licence file, in the conf directory; none is installed unless it is there.
   */
  public static final String LICENSE_FILE = "license.lic";

  /**
   * Boots the plug-in, adds the repositories ("id" is hosted, "id=remote-url" a proxy), creates the Secure Central
   * capability with the authtoken, if any, and posts NexusStartedEvent.
   */
  public static Injector start(final File confDir, final String authtoken, final String... repositories)
      throws Exception
  {
    // Nexus logs at INFO by default
    ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
    URL plugin = SecureCentralPlugin.class.getProtectionDomain().getCodeSource().getLocation();
    Injector injector = Guice.createInjector(new WireModule(new HostModule(confDir),
        new SpaceModule(new URLClassSpace(NexusHost.class.getClassLoader(), new URL[]{plugin}), BeanScanning.INDEX)));

    RepositoryRegistry repositoryRegistry = injector.getInstance(RepositoryRegistry.class);
    for (String repository : repositories) {
      String[] idAndUrl = repository.split("=", 2);
      repositoryRegistry.addRepository(HostRepositoryRegistry.repository(idAndUrl[0], idAndUrl.length > 1 ? idAndUrl[1] : null));
    }

    Map<String, String> properties = Maps.newHashMap();
    if (authtoken != null) {
      properties.put(SecureCentralCapabilityConfiguration.AUTHTOKEN, authtoken);
    }
    injector.getInstance(CapabilityRegistry.class).add(SecureCentralCapabilityDescriptor.TYPE, true, null, properties);
    injector.getInstance(EventBus.class).post(new NexusStartedEvent(injector));
    return injector;
  }

  public static <T> List<T> beans(final Injector injector, final Class<T> type) {
    List<T> beans = new ArrayList<>();
    for (BeanEntry<Annotation, T> entry : injector.getInstance(BeanLocator.class).locate(Key.get(type))) {
      beans.add(entry.getValue());
    }
    return beans;
  }

  /**
   * The logger levels that the LogConfigurationCustomizer beans set when the host configures logging.
   */
  public static Map<String, LoggerLevel> loggerLevels(final Injector injector) {
    final Map<String, LoggerLevel> levels = new TreeMap<>();
    for (LogConfigurationCustomizer customizer : beans(injector, LogConfigurationCustomizer.class)) {
      customizer.customize(new LogConfigurationCustomizer.Configuration()
      {
        @Override
        public void setLoggerLevel(final String logger, final LoggerLevel level) {
          levels.put(logger, level);
        }
      });
    }
    return levels;
  }

  public static void main(final String[] args) throws Exception {
    List<String> repositories = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
    String authtoken = null;
    int option = repositories.indexOf("--authtoken");
    if (option >= 0) {
      authtoken = repositories.remove(option + 1);
      repositories.remove(option);
    }

    Injector injector;
    try {
      injector = start(new File(args[0]), authtoken, repositories.toArray(new String[repositories.size()]));
    }
    catch (InvalidConfigurationException e) {
      System.out.println("Capability refused: " + e.getMessage());
      System.exit(1);
      return;
    }

    SecureCentralPlugin plugin = beans(injector, SecureCentralPlugin.class).get(0);
    System.out.println("Plug-in: " + plugin.getId() + " " + plugin.getVersion());
    SecureCentralFeature feature = beans(injector, SecureCentralFeature.class).get(0);
    System.out.println("Licensing feature: " + feature.getId() + " (" + feature.getName() + ")");

    System.out.println("Logger levels: " + loggerLevels(injector));

    SecureCentralService service = beans(injector, SecureCentralService.class).get(0);
    System.out.println("Base URI: " + service.getBaseUri());
    System.out.println("Service URI: " + service.getServiceUri());

    CapabilityContext context = injector.getInstance(CapabilityRegistry.class).getAll().iterator().next().context();
    System.out.println("Capability type: " + context.descriptor().name());
    System.out.println("About: " + context.descriptor().about().trim());
    System.out.println("Capability: " + (context.isActive() ? "active" : "inactive; " + context.stateDescription()));

    List<QueryStringContributor> contributors = beans(injector, QueryStringContributor.class);
    for (Repository repository : injector.getInstance(RepositoryRegistry.class).getRepositories()) {
      ProxyRepository proxy = repository.adaptToFacet(ProxyRepository.class);
      if (proxy == null) {
        System.out.println("Repository " + repository.getId() + ": hosted");
        continue;
      }
      List<String> queries = new ArrayList<>();
      for (QueryStringContributor contributor : contributors) {
        String query = contributor.getQueryString(null, proxy);
        if (query != null) {
          queries.add(query);
        }
      }
      System.out.println("Repository " + repository.getId() + ": query string " + (queries.isEmpty() ? "none" : queries));
    }
  }

  /**
   * What Nexus binds for the plug-in: its parameters, the event bus, the capability framework and the host parts.
   */
  private static class HostModule
      extends AbstractModule
  {
    private final File confDir;

    private HostModule(final File confDir) {
      this.confDir = confDir;
    }

    @Override
    protected void configure() {
      bind(ParameterKeys.PROPERTIES).toInstance(ImmutableMap.of("application-conf", confDir.getAbsolutePath()));
      bind(EventBus.class).toInstance(new DefaultEventBus(new ReentrantGuavaEventBus()));
      bind(CapabilityStorage.class).to(InMemoryCapabilityStorage.class).in(Singleton.class);
      bind(RepositoryRegistry.class).to(HostRepositoryRegistry.class);
      bind(Hc4Provider.class).to(PlainHc4Provider.class);
      bind(LicenseContent.class).toInstance(new LicenseContent(new File(confDir, LICENSE_FILE)));

      bind(PlexusCipher.class).to(DefaultPlexusCipher.class);
      bind(CryptoHelper.class).to(CryptoHelperImpl.class);
      bind(VelocityEngine.class).toProvider(VelocityEngineProvider.class).in(Singleton.class);
      bind(TemplateEngine.class).annotatedWith(Names.named("shared")).toProvider(SharedTemplateEngineProvider.class);
      bind(NexusIsActiveCondition.class).asEagerSingleton();

      bind(CapabilityRegistry.class).to(DefaultCapabilityRegistry.class);
      bindInternal(CapabilityDescriptorRegistry.class, "DefaultCapabilityDescriptorRegistry");
      bindInternal(CapabilityFactoryRegistry.class, "DefaultCapabilityFactoryRegistry");
      bindInternal(ValidatorRegistry.class, "DefaultValidatorRegistry");
      install(new FactoryModuleBuilder().build(ValidatorFactory.class));
      install(new FactoryModuleBuilder().build(ActivationConditionHandlerFactory.class));
      install(new FactoryModuleBuilder().build(ValidityConditionHandlerFactory.class));
    }

    /**
     * Binds a package-private implementation of the capability framework by its class name.
     */
    @SuppressWarnings("unchecked")
    private <T> void bindInternal(final Class<T> type, final String name) {
      try {
        bind(type).to((Class<? extends T>) Class.forName("org.sonatype.nexus.plugins.capabilities.internal." + name));
      }
      catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
