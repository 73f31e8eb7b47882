package com.telralix.central.secure.nexus.plugin.internal;

import javax.inject.Named;

/**
 * {@link org.sonatype.sisu.goodies.common.Time} injection type converter.
 */
@Named
public class TimeTypeConverter
    extends org.sonatype.sisu.goodies.inject.converter.TimeTypeConverter
{
}
