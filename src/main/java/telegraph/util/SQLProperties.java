package telegraph.util;

import java.util.Properties;

/**
 * The named values a query or scan is given.
 */
public class SQLProperties extends Properties {
}
