/*
 * Stand-in for the Nexus host's repository registry and its repositories (Nexus does not run here): the members
 * that the plug-in calls. Adding a repository posts RepositoryRegistryEventAdd, as Nexus does.
 */
package com.telralix.central.secure.nexus.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.google.common.collect.ImmutableList;
import org.sonatype.nexus.proxy.events.RepositoryRegistryEventAdd;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.GroupRepository;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.sisu.goodies.eventbus.EventBus;

@Singleton
public class HostRepositoryRegistry
    implements RepositoryRegistry
{
  private final EventBus eventBus;

  private final Map<String, Repository> repositories = new ConcurrentSkipListMap<>();

  @Inject
  public HostRepositoryRegistry(final EventBus eventBus) {
    this.eventBus = eventBus;
  }

  /**
   * A repository answering getId and adaptToFacet; with a remote URL it is a proxy, which also answers
   * getRemoteUrl and setRemoteUrl.
   */
  public static Repository repository(final String id, final String remoteUrl) {
    final String[] url = {remoteUrl};
    Class<?> type = remoteUrl == null ? Repository.class : ProxyRepository.class;
    return (Repository) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler()
    {
      @Override
      public Object invoke(final Object proxy, final Method method, final Object[] args) {
        switch (method.getName()) {
          case "getId":
          case "toString":
            return id;
          case "hashCode":
            return id.hashCode();
          case "equals":
            return proxy == args[0];
          case "adaptToFacet":
            return ((Class<?>) args[0]).isInstance(proxy) ? proxy : null;
          case "getRemoteUrl":
            return url[0];
          case "setRemoteUrl":
            url[0] = (String) args[0];
            return null;
          default:
            throw new UnsupportedOperationException(method.getName());
        }
      }
    });
  }

  @Override
  public void addRepository(final Repository repository) {
    repositories.put(repository.getId(), repository);
    eventBus.post(new RepositoryRegistryEventAdd(this, repository));
  }

  @Override
  public List<Repository> getRepositories() {
    return ImmutableList.copyOf(repositories.values());
  }

  @Override
  public void removeRepository(final String id) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeRepositorySilently(final String id) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> List<T> getRepositoriesWithFacet(final Class<T> facet) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Repository getRepository(final String id) {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> T getRepositoryWithFacet(final String id, final Class<T> facet) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean repositoryIdExists(final String id) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<String> getGroupsOfRepository(final String id) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<GroupRepository> getGroupsOfRepository(final Repository repository) {
    throw new UnsupportedOperationException();
  }
}
