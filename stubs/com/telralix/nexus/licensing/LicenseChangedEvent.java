/*
 * Stand-in for Nexus Pro's licensing event (not served): posted when the installed licence changes.
 */
package com.telralix.nexus.licensing;

public class LicenseChangedEvent
{
}
