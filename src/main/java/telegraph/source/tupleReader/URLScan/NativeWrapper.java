/*
 * Loads a properties file from a file-system path into a new SQLProperties, and reports an
 * unreadable file as a GeneralTelegraphException naming it.
 */
package telegraph.source.tupleReader.URLScan;

import java.io.FileInputStream;
import java.io.IOException;

import telegraph.util.SQLProperties;
import telegraph.util.exceptions.GeneralTelegraphException;

/**
 * Reads the named values a scan is given.
 */
public class NativeWrapper {

  /** Reads the properties file of that name into a new SQLProperties. */
  public static SQLProperties getProperties(String name) throws GeneralTelegraphException {
    SQLProperties properties = new SQLProperties();
    // The stream closes whether load succeeds or throws; Properties.load reads the bytes as ISO
    // 8859-1.
    try (FileInputStream in = new FileInputStream(name)) {
      properties.load(in);
    } catch (IOException e) {
      throw new GeneralTelegraphException("Can't read properties file " + name + ": " + e);
    }
    return properties;
  }
}
