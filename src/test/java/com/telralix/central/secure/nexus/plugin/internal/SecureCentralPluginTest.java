/*
 * Runs the plug-in end to end in a Guice injector booted by NexusHost: boot() writes a properties
 * file that points the service at localhost with a 50 ms fetch delay, and the tests then reach the
 * capability, service and query-string contributor through the injector. Fetch tests put a
 * loopback HTTP server behind the service URI, either SecureCentralServer refusing with 403 or one
 * built by serve(). They poll with await() because fetching runs on a background thread. Each test
 * that activates leaves its service in the service field, and tearDown() stops it together with
 * any server.
 */
package com.telralix.central.secure.nexus.plugin.internal;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.common.collect.Sets;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;
import com.telralix.central.secure.nexus.host.HostRepositoryRegistry;
import com.telralix.central.secure.nexus.host.NexusHost;
import com.telralix.central.secure.nexus.host.SecureCentralServer;
import com.telralix.central.secure.nexus.plugin.SecureCentralService;
import com.telralix.nexus.licensing.LicenseChangedEvent;
import com.telralix.nexus.ssl.plugin.TrustStore;
import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import org.sonatype.configuration.validation.InvalidConfigurationException;
import org.sonatype.nexus.plugins.capabilities.CapabilityContext;
import org.sonatype.nexus.plugins.capabilities.CapabilityDescriptorRegistry;
import org.sonatype.nexus.plugins.capabilities.CapabilityReference;
import org.sonatype.nexus.plugins.capabilities.CapabilityRegistry;
import org.sonatype.nexus.proxy.events.RepositoryConfigurationUpdatedEvent;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.storage.remote.http.QueryStringContributor;
import org.sonatype.sisu.goodies.common.Time;
import org.sonatype.sisu.goodies.eventbus.EventBus;

import static com.telralix.central.secure.nexus.plugin.internal.SecureCentralCapabilityConfiguration.AUTHTOKEN;
import static com.telralix.central.secure.nexus.plugin.internal.SecureCentralTrustStoreKey.secureCentralTrustStoreKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The plug-in's jobs, through the Nexus host example's wiring. Behind the licence check, the tests call the
 * capability's onActivate() / onPassivate() the way Nexus does once its activation condition holds.
 */
public class SecureCentralPluginTest
{
  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards, so every boot writes
   * its properties and licence file into an empty conf directory.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File conf;

  private HttpServer server;

  private Injector injector;

  /**
   * Assigned only by activate(), after onActivate() returns; tests that passivate the capability
   * themselves set it back to null so tearDown() leaves it alone.
   */
  private SecureCentralService service;

  @After
  public void tearDown() throws Exception {
    if (service != null) {
      service.stop();
    }
    if (server != null) {
      server.stop(0);
    }
  }

  private void boot(final String authtoken, final String... repositories) throws Exception {
    conf = folder.newFolder();
    // With no server started, port 1 fills the service URI; startBindsSettingsAndFindsBeans
    // expects exactly that value back.
    int port = server != null ? server.getAddress().getPort() : 1;
    // The 50ms delay is read back in startBindsSettingsAndFindsBeans and keeps the wait loops of
    // the fetch tests short.
    Files.write(new File(conf, "central-secure.properties").toPath(), (
        "secureCentralServiceImpl.baseUri=http://localhost/secure\n" +
        "secureCentralServiceImpl.serviceUri=http://localhost:" + port + "/service\n" +
        "authtokenFetcherImpl.delay=50ms\n").getBytes());
    // A null authtoken leaves the capability's AUTHTOKEN property unset, since NexusHost.start
    // puts it only when one is given.
    injector = NexusHost.start(conf, authtoken, repositories);
  }

  /**
   * Must follow boot(), which sets conf. fetchStoresAuthtokenAndClearsFailure installs the licence
   * after a first failed fetch and still sees a later fetch succeed, so the file is read again on
   * each attempt.
   */
  private void installLicense() throws IOException {
    Files.write(new File(conf, NexusHost.LICENSE_FILE).toPath(), "license".getBytes());
  }

  private <T> T bean(final Class<T> type) {
    // Takes the first bean Sisu locates for the type; the tests rely on each type having one.
    return NexusHost.beans(injector, type).get(0);
  }

  private CapabilityReference reference() {
    // boot() creates exactly one capability and a second is refused, so the first in the registry
    // is the plug-in's.
    return injector.getInstance(CapabilityRegistry.class).getAll().iterator().next();
  }

  private SecureCentralCapability activate() throws Exception {
    SecureCentralCapability capability = reference().capabilityAs(SecureCentralCapability.class);
    // The real context stays inactive without a licence file, yet this call still starts the
    // service, as fetchRecordsMissingLicenseUntilStopped shows.
    capability.onActivate();
    service = bean(SecureCentralService.class);
    return capability;
  }

  private String query(final String repositoryId) {
    for (Repository repository : injector.getInstance(RepositoryRegistry.class).getRepositories()) {
      if (repository.getId().equals(repositoryId)) {
        return bean(QueryStringContributor.class).getQueryString(null, repository.adaptToFacet(ProxyRepository.class));
      }
    }
    // An unknown id throws rather than returning null, so a null from query() always means the
    // contributor added nothing.
    throw new IllegalArgumentException(repositoryId);
  }

  private static List<ILoggingEvent> logged(final Class<?> type) {
    // Only events logged after this call are captured, so tests attach the appender just before
    // the action they check.
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    ((Logger) LoggerFactory.getLogger(type)).addAppender(appender);
    return appender.list;
  }

  private static void await(final Callable<Boolean> condition) throws Exception {
    // Polls at most 200 times, 50 ms apart, about ten seconds in all; the final check turns a
    // timeout into a failed assertion.
    for (int i = 0; i < 200 && !condition.call(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.call());
  }

  private Callable<Boolean> failed() {
    return () -> service.getLastFailureCause() != null;
  }

  /**
   * A Secure Central service on loopback that issues the token and answers its ping.
   */
  private void serve(final String token, final String pong) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // The context matches every path under /service/: the ping path gets pong and any other
    // request gets the token, so serve("cafe", "PING") issues cafe but fails verification.
    server.createContext("/service/", exchange -> {
      byte[] body = (exchange.getRequestURI().getPath().equals("/service/ping") ? pong : token).getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  /**
   * Renders the status page, or else the description, with a context that reports active and otherwise answers
   * as the registry's own.
   */
  private String renderActive(final SecureCentralCapability capability, final boolean status) {
    final CapabilityContext context = reference().context();
    // Needed because without a licence the real context reports inactive, as
    // capabilityStaysInactiveBehindLicense shows, and the active text would never be rendered.
    capability.init((CapabilityContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{CapabilityContext.class},
        (proxy, method, args) -> method.getName().equals("isActive") ? Boolean.TRUE : method.invoke(context, args)));
    return status ? capability.status() : capability.description();
  }

  @Test
  public void startBindsSettingsAndFindsBeans() throws Exception {
    boot(null);
    SecureCentralService settings = bean(SecureCentralService.class);
    // Written without a port, the base URI comes back with the http default 80.
    assertEquals("http://localhost:80/secure", settings.getBaseUri().toString());
    assertEquals("http://localhost:1/service", settings.getServiceUri().toString());
    // Reads the private field by reflection to check that the property string 50ms became a Time
    // of 50 milliseconds.
    Field delay = AuthtokenFetcherImpl.class.getDeclaredField("delay");
    delay.setAccessible(true);
    assertEquals(50, ((Time) delay.get(bean(AuthtokenFetcher.class))).toMillis());

    assertNotNull(bean(SecureCentralCapability.class));
    assertTrue(bean(QueryStringContributor.class) instanceof QueryStringContributorImpl);
    assertEquals("central-secure", bean(SecureCentralFeature.class).getId());
    assertEquals("Secure Central", bean(SecureCentralFeature.class).getName());
    // Built by running each LogConfigurationCustomizer bean against a map, so exactly one logger
    // level is set.
    assertEquals("{com.telralix.central.secure=DEFAULT}", NexusHost.loggerLevels(injector).toString());
  }

  @Test
  public void capabilityTypeRendersAboutAndValidates() throws Exception {
    boot(null);
    assertTrue(injector.getInstance(CapabilityDescriptorRegistry.class).get(SecureCentralCapabilityDescriptor.TYPE)
        .about().contains("authtoken"));
    try {
      // boot() already created a capability of this type, so adding another is refused.
      injector.getInstance(CapabilityRegistry.class).add(SecureCentralCapabilityDescriptor.TYPE, true, null,
          new HashMap<String, String>());
      fail("second capability");
    }
    catch (InvalidConfigurationException e) {
      assertTrue(e.getMessage().contains("Only one capability of type 'Secure Central'"));
    }
    try {
      // A fresh boot with a non-hex authtoken fails inside NexusHost.start when the capability is
      // added, so the value is validated on add.
      boot("not hex");
      fail("non-hex authtoken");
    }
    catch (InvalidConfigurationException e) {
      assertTrue(e.getMessage().contains("Invalid Authtoken"));
    }
  }

  @Test
  public void capabilityStaysInactiveBehindLicense() throws Exception {
    boot(null);
    // No licence file was written, so the activation condition keeps the capability inactive and
    // states why.
    assertFalse(reference().context().isActive());
    assertTrue(reference().context().stateDescription().contains("No valid license for Secure Central"));
  }

  @Test
  public void activationStartsAndPassivationStopsService() throws Exception {
    boot("cafe", "central=http://localhost/secure/maven");
    SecureCentralCapability capability = activate();
    // Tracked: 1 counts the central repository, whose remote URL lies under the base URI.
    assertEquals("Ready: true, Tracked: 1", renderActive(capability, false));
    String status = renderActive(capability, true);
    assertTrue(status, status.contains("http://localhost:80/secure") && status.contains("http://localhost:1/service")
        && status.contains("present") && status.contains("central"));

    capability.onPassivate();
    assertTrue(service.getTrackedRepositories().isEmpty());
    service = null;

    List<ILoggingEvent> warnings = logged(SecureCentralCapability.class);
    injector.getInstance(CapabilityRegistry.class).remove(reference().context().id());
    assertTrue(warnings.get(0).getFormattedMessage().contains("should not be removed"));
  }

  @Test
  public void fetchRecordsMissingLicenseUntilStopped() throws Exception {
    boot(null);
    SecureCentralCapability capability = activate();
    TrustStore trustStore = injector.getInstance(TrustStore.class);
    // Activation enables the trust store for the plug-in's key although no fetch has succeeded;
    // passivation below disables it again.
    assertTrue(trustStore.isEnabledFor(secureCentralTrustStoreKey()));
    await(failed());
    // Neither a licence file nor a server exists, and the recorded cause names the missing
    // licence.
    assertEquals("License content missing", service.getLastFailureCause().getMessage());
    String status = renderActive(capability, true);
    assertTrue(status, status.contains("License content missing") && status.contains(">missing<"));

    capability.onPassivate();
    assertFalse(trustStore.isEnabledFor(secureCentralTrustStoreKey()));
    service = null;
    // Stopping must also end the fetcher's background thread, found here by its name.
    await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AuthtokenFetcherImpl-task")));
  }

  @Test
  public void fetchRecordsRefusalAndTriesAgain() throws Exception {
    server = SecureCentralServer.start(0, "/service");
    boot(null);
    // The licence lets the fetch reach the server, whose 403 refusal is kept as the failure cause.
    installLicense();
    activate();
    await(failed());
    assertEquals(403, ((HttpResponseException) service.getLastFailureCause()).getStatusCode());
    Date first = service.getLastFailureDate();
    // A later failure date shows the fetcher tries again after a refusal rather than stopping.
    await(() -> service.getLastFailureDate().after(first));
  }

  @Test
  public void fetchStoresAuthtokenAndClearsFailure() throws Exception {
    serve("cafe", AuthtokenClient.PONG);
    boot(null);
    activate();
    await(failed());
    installLicense();
    // The fetched token is written back into the capability's properties, not only held by the
    // service.
    await(() -> "cafe".equals(reference().context().properties().get(AUTHTOKEN)));
    assertEquals("cafe", service.getAuthtoken());
    assertNull(service.getLastFailureCause());
    assertNull(service.getLastFailureDate());
  }

  @Test
  public void fetchFailsWhenPingIsNotPong() throws Exception {
    serve("cafe", "PING");
    boot(null);
    installLicense();
    activate();
    await(failed());
    assertEquals("Authtoken verification failed; result: PING", service.getLastFailureCause().getMessage());
    assertNull(reference().context().properties().get(AUTHTOKEN));
  }

  @Test
  public void tracksProxyRepositoriesUnderBaseUri() throws Exception {
    // elsewhere differs from the base only by port 8080 and hosted has no remote URL, so only
    // under is tracked at first.
    boot("cafe", "under=http://localhost/secure/maven", "elsewhere=http://localhost:8080/secure/maven", "hosted");
    activate();
    assertEquals(Collections.singleton("under"), service.getTrackedRepositories());

    injector.getInstance(RepositoryRegistry.class).addRepository(
        HostRepositoryRegistry.repository("later", "http://localhost:80/secure/later"));
    // The expected set below holds only if the registry lists elsewhere first.
    Repository elsewhere = injector.getInstance(RepositoryRegistry.class).getRepositories().get(0);
    elsewhere.adaptToFacet(ProxyRepository.class).setRemoteUrl("http://localhost/secure/moved");
    // The assertion follows the post with no wait, so the update is handled before post returns
    // and moves elsewhere under the base.
    injector.getInstance(EventBus.class).post(new RepositoryConfigurationUpdatedEvent(elsewhere));
    assertEquals(Sets.newHashSet("under", "later", "elsewhere"), service.getTrackedRepositories());
  }

  @Test
  public void queryStringCarriesAuthtokenUntilLicenseChanges() throws Exception {
    boot("cafe", "under=http://localhost/secure/maven", "elsewhere=http://localhost:8080/secure/maven");
    activate();
    // Only a tracked repository gets the authtoken query; an untracked one gets null.
    assertEquals("auth=cafe", query("under"));
    assertNull(query("elsewhere"));

    injector.getInstance(EventBus.class).post(new LicenseChangedEvent());
    // The licence change clears the stored authtoken with no wait in between.
    assertNull(reference().context().properties().get(AUTHTOKEN));
    List<ILoggingEvent> warnings = logged(QueryStringContributorImpl.class);
    assertNull(query("under"));
    // With no authtoken the contributor returns null and logs a warning.
    assertTrue(warnings.get(0).getFormattedMessage().contains("Authtoken is not available"));
  }
}
