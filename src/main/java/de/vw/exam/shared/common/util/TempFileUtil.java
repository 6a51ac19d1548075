/*
 * Creates and removes the temporary archive files of an export.
 */
package de.vw.exam.shared.common.util;

import java.io.File;
import java.io.IOException;

public final class TempFileUtil {
  private TempFileUtil() {
  }

  public static File getTempFile() throws IOException {
    // Makes a new empty file whose name starts with export and ends with .zip, in the default
    // temporary directory; RefusalTest counts files by this name pattern.
    return File.createTempFile("export", ".zip");
  }

  /**
   * Deletes the file; null is allowed.
   */
  public static void setFileToDelete(final File file) {
    if (file != null) {
      file.delete();
    }
  }
}
