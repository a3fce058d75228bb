/*
 * Reads all of a scan's settings once, in the constructor, so a config that builds is complete. An
 * absent required key or a bad pattern throws GeneralTelegraphException, and a non-numeric strip
 * throws NumberFormatException. Column settings are keyed by column name, so column a reads
 * a.prefix, a.terminator and the rest, and every per-column array is indexed in columns order.
 * After construction the getters only read.
 */
package telegraph.source.tupleReader.URLScan;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.io.File;
import java.util.Properties;

import telegraph.util.exceptions.GeneralTelegraphException;

/**
 * A scan's config: a java.util.Properties file naming the url, how to find the table, its rows and
 * each column. Every regex is compiled once, here; an optional one that is absent is null.
 */
public class URLConfig {

  /**
   * Used only to name the file in error messages.
   */
  private File mFile;
  /**
   * Read only while the constructor runs.
   */
  private Properties mProps;

  private String mURL, mUser, mPassword;
  private RE mPrefixRX, mTerminationRX, mRowPrefixRX, mRowTerminatorRX, mFilterRX, mNoDataText;
  private boolean mRowIncSig, mDump;
  private int mStrip;
  private char mBracket;

  /**
   * Parallel per-column arrays, all of length getNumCols; slot i belongs to mColNames[i].
   */
  private String mColNames[];
  private RE mColPrefixRX[], mColTerminatorRX[], mColTerminatorWithBracketRX[], mTransform[];
  private boolean mIncludePre[], mIncludeTerm[], mNullIfMissing[];
  private String mRepString[];

  public URLConfig(File file) throws GeneralTelegraphException {
    mFile = file;
    mProps = NativeWrapper.getProperties(file.getPath());
    // Kept with any ${name} placeholders as written; AbstractURLScan fills them in when a scan
    // opens.
    mURL = required("url");
    mUser = mProps.getProperty("user");
    mPassword = mProps.getProperty("password");
    mPrefixRX = regex("prefix", required("prefix"));
    mTerminationRX = regex("termination", required("termination"));
    mRowPrefixRX = regex("rowPrefix", required("rowPrefix"));
    mRowTerminatorRX = regex("rowTerminator", required("rowTerminator"));
    // parseBoolean gives true only for true in any letter case, so a misspelled value means false.
    mRowIncSig = Boolean.parseBoolean(required("rowIncSig").trim());
    mFilterRX = regex("filter", mProps.getProperty("filter"));
    mNoDataText = regex("noDataText", mProps.getProperty("noDataText"));
    // Trimmed first, so " 1 " parses, while x throws NumberFormatException.
    mStrip = Integer.parseInt(required("strip").trim());
    String bracket = mProps.getProperty("bracket", "");
    // Only the first char counts; a missing or empty bracket key gives '\0'.
    mBracket = bracket.isEmpty() ? '\0' : bracket.charAt(0);
    mDump = Boolean.parseBoolean(required("dump").trim());

    // Splits on commas with any surrounding space: "a, b" gives a and b, and trailing commas add
    // no column.
    mColNames = required("columns").trim().split("\\s*,\\s*");
    int n = mColNames.length;
    mColPrefixRX = new RE[n];
    mColTerminatorRX = new RE[n];
    mColTerminatorWithBracketRX = new RE[n];
    mTransform = new RE[n];
    mIncludePre = new boolean[n];
    mIncludeTerm = new boolean[n];
    mNullIfMissing = new boolean[n];
    mRepString = new String[n];
    for (int i = 0; i < n; i++) {
      String col = mColNames[i] + ".";
      mColPrefixRX[i] = regex(col + "prefix", required(col + "prefix"));
      String term = required(col + "terminator");
      mColTerminatorRX[i] = regex(col + "terminator", term);
      // Defaults to the plain terminator's text, compiled again, so this slot is never null.
      mColTerminatorWithBracketRX[i] = regex(col + "terminatorWithBracket",
                                             mProps.getProperty(col + "terminatorWithBracket", term));
      mIncludePre[i] = Boolean.parseBoolean(required(col + "includePre").trim());
      mIncludeTerm[i] = Boolean.parseBoolean(required(col + "includeTerm").trim());
      // Optional, and false when absent.
      mNullIfMissing[i] = Boolean.parseBoolean(mProps.getProperty(col + "nullIfMissing", "false").trim());
      mTransform[i] = regex(col + "transform", mProps.getProperty(col + "transform"));
      // repString is required only with a transform; otherwise the slot stays null.
      if (mTransform[i] != null)
        mRepString[i] = required(col + "repString");
    }
  }

  /**
   * A key present with an empty value passes; only an absent key throws.
   */
  private String required(String key) throws GeneralTelegraphException {
    String value = mProps.getProperty(key);
    if (value == null)
      throw new GeneralTelegraphException("Config file " + mFile + " lacks required key " + key);
    return value;
  }

  /** Compiles pattern, the value of key; null when pattern is null. */
  private RE regex(String key, String pattern) throws GeneralTelegraphException {
    if (pattern == null)
      return null;
    try {
      return new RE(pattern);
    } catch (REException e) {
      throw new GeneralTelegraphException("Config file " + mFile + ": bad regex in key " + key + ": " + e.getMessage());
    }
  }

  public String getURL() { return mURL; }
  public String getUser() { return mUser; }
  public String getPassword() { return mPassword; }
  public RE getPrefixRX() { return mPrefixRX; }
  public RE getTerminationRX() { return mTerminationRX; }
  public RE getRowPrefixRX() { return mRowPrefixRX; }
  public RE getRowTerminatorRX() { return mRowTerminatorRX; }
  public boolean getRowIncSig() { return mRowIncSig; }
  public RE getFilterRX() { return mFilterRX; }
  public RE getNoDataText() { return mNoDataText; }
  public int getStrip() { return mStrip; }
  public char getBracket() { return mBracket; }
  public boolean getDump() { return mDump; }

  /**
   * Returns the config's own array, not a copy.
   */
  public String[] getColNames() { return mColNames; }
  public int getNumCols() { return mColNames.length; }
  /**
   * col runs from 0 to getNumCols() - 1; any other index throws ArrayIndexOutOfBoundsException.
   */
  public RE getColPrefixRX(int col) { return mColPrefixRX[col]; }
  public RE getColTerminatorRX(int col) { return mColTerminatorRX[col]; }
  public RE getColTerminatorWithBracketRX(int col) { return mColTerminatorWithBracketRX[col]; }
  public boolean getIncludePre(int col) { return mIncludePre[col]; }
  public boolean getIncludeTerm(int col) { return mIncludeTerm[col]; }
  public boolean getNullIfMissing(int col) { return mNullIfMissing[col]; }
  public RE getTransform(int col) { return mTransform[col]; }
  public String getRepString(int col) { return mRepString[col]; }
}
