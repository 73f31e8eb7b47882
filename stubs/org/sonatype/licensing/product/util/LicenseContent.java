/*
 * Stand-in for Sonatype licensing's licence content (not served): the installed licence file's bytes.
 */
package org.sonatype.licensing.product.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.google.common.base.Throwables;

public class LicenseContent
{
  private final File file;

  public LicenseContent(final File file) {
    this.file = file;
  }

  /**
   * The installed licence file's bytes, or null when no licence is installed.
   */
  public byte[] raw() {
    try {
      return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
    catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }
}
