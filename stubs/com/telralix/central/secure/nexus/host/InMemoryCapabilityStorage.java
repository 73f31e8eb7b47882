/*
 * Stand-in for the Nexus host's capability storage (its own needs a library that no registry serves): in memory.
 */
package com.telralix.central.secure.nexus.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.common.collect.ImmutableMap;
import org.sonatype.nexus.plugins.capabilities.CapabilityIdentity;
import org.sonatype.nexus.plugins.capabilities.internal.storage.CapabilityStorage;
import org.sonatype.nexus.plugins.capabilities.internal.storage.CapabilityStorageItem;
import org.sonatype.sisu.goodies.lifecycle.LifecycleSupport;

public class InMemoryCapabilityStorage
    extends LifecycleSupport
    implements CapabilityStorage
{
  private final Map<CapabilityIdentity, CapabilityStorageItem> items = new ConcurrentHashMap<>();

  private final AtomicInteger lastId = new AtomicInteger();

  @Override
  public CapabilityIdentity add(final CapabilityStorageItem item) {
    CapabilityIdentity id = new CapabilityIdentity(String.valueOf(lastId.incrementAndGet()));
    items.put(id, item);
    return id;
  }

  @Override
  public boolean update(final CapabilityIdentity id, final CapabilityStorageItem item) {
    return items.replace(id, item) != null;
  }

  @Override
  public boolean remove(final CapabilityIdentity id) {
    return items.remove(id) != null;
  }

  @Override
  public Map<CapabilityIdentity, CapabilityStorageItem> getAll() {
    return ImmutableMap.copyOf(items);
  }
}
