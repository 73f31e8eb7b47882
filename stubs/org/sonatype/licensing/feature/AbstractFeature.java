/*
 * Stand-in for Sonatype licensing's feature base class (not served): a licensed feature.
 */
package org.sonatype.licensing.feature;

public abstract class AbstractFeature
{
  public abstract String getId();

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getShortName();
}
