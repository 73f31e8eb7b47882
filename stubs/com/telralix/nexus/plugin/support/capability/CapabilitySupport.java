/*
 * Stand-in for Nexus Pro's capability support (not served): the served CapabilitySupport plus licensing
 * conditions. No licence can be validated here, so a valid licence is a condition that is never satisfied.
 */
package com.telralix.nexus.plugin.support.capability;

import org.sonatype.licensing.feature.AbstractFeature;
import org.sonatype.nexus.plugins.capabilities.Condition;

public abstract class CapabilitySupport<ConfigT>
    extends org.sonatype.nexus.capability.support.CapabilitySupport<ConfigT>
{
  private final LicensingConditions licensingConditions = new LicensingConditions();

  protected LicensingConditions licensingConditions() {
    return licensingConditions;
  }

  public static class LicensingConditions
  {
    public Condition licenseIsValid(final AbstractFeature feature) {
      return new Condition()
      {
        @Override
        public boolean isSatisfied() {
          return false;
        }

        @Override
        public String explainSatisfied() {
          return "Valid license for " + feature.getName();
        }

        @Override
        public String explainUnsatisfied() {
          return "No valid license for " + feature.getName();
        }

        @Override
        public Condition bind() {
          return this;
        }

        @Override
        public Condition release() {
          return this;
        }
      };
    }
  }
}
