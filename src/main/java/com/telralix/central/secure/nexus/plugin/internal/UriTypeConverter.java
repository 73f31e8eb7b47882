package com.telralix.central.secure.nexus.plugin.internal;

import javax.inject.Named;

/**
 * {@link java.net.URI} injection type converter.
 */
@Named
public class UriTypeConverter
    extends org.sonatype.sisu.goodies.inject.converter.UriTypeConverter
{
}
