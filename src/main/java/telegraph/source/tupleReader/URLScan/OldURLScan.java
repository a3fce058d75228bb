/*
 * Reads a fetched page line by line from mReader and turns it into table rows, using regular
 * expressions from mURLConfig. A table prefix opens the table and a termination pattern closes it,
 * a row prefix and row terminator mark out each row, and per-column prefix and terminator patterns
 * split a row into column strings. getNextRow works as a state machine over inTable, inRow,
 * restofrow and atTermination, building row text in wstring and passing it to getCols. getCols
 * fills a String array, stores accepted rows in table, and on a rejected row calls getNextRow
 * again. Rows matching the filter pattern are skipped.
 */
package telegraph.source.tupleReader.URLScan;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import telegraph.util.Debug;
import telegraph.util.SQLProperties;
import telegraph.util.exceptions.GeneralTelegraphException;

public class OldURLScan extends AbstractURLScan {

  /**
   * Set only by main; when true, getCols also clears wstring after filling a missing column with
   * the null marker.
   */
  private static boolean showInfo = false; 

  /**
   * Every row getCols accepts, in arrival order; read by getTable and printTable.
   */
  private Vector table = new Vector();
  
  /**
   * Becomes true once the table prefix is matched; nothing in this class sets it back to false.
   */
  private boolean inTable = false;
  /**
   * True from a row prefix until its row terminator, while wstring gathers the row across lines.
   */
  private boolean inRow = false;
  private boolean inCol = false;
  /**
   * Index of the next column getCols looks for; it is reset to 0 after each row.
   */
  private int colpos = 0;
  /**
   * Row text being built, which getCols also reuses as scratch for each column value.
   */
  private String wstring  = "";
  
  private int rpos = 0;
  /**
   * Text left after the table prefix or a row terminator. The next loop pass uses it in place of a
   * fresh line, so the termination check sees it too. After a row terminator it is kept only when
   * it holds another row prefix.
   */
  private String restofrow = null;
  /**
   * Set when the termination pattern is found; the scan ends once restofrow is used up.
   */
  private boolean atTermination = false;
  /**
   * Returns the next accepted row, or null at end of page, after the rows before the termination
   * match, or after any failure. mDone is set at end of page and at termination.
   */
  public Object[] getNextRow()
    throws GeneralTelegraphException
  {

    String line;

    if (mDone) {
      Debug.warn("Already done with table");
      return null; 
    }

    try {
      while (true) {
        // Leftover text is taken before termination is checked, so the rows before the termination
        // match are still returned.
        if (restofrow != null) {
          line = restofrow;
          restofrow = null;
        } else if (atTermination) {
          mDone = true;
          return null;
        } else 
          line = mReader.readLine();

        colpos = 0;

        if (line == null) {
          // we've reached the end of the page
          // without ever reaching the end of the table
          mDone = true;
          return null;
        }
        
        if (colpos == mURLConfig.getColNames().length) { 
          colpos = 0;
          return null;
        }
        
        // check if we've reached the end of the table
        if (inTable) {
          RE rx = mURLConfig.getTerminationRX();
          REMatch m = rx.getMatch(line);
          if (m != null) {
            // Rows before the termination on its line are still read; the scan ends after them.
            atTermination = true;
            // Example: with termination "</table>", the line "<tr>x</tr></table>" becomes
            // "<tr>x</tr>".
            line = line.substring(0, m.getStartIndex());
          }
        }

        // Lines before the table prefix are skipped whole.
        if (!inTable) { 
          RE rx = mURLConfig.getPrefixRX();
          REMatch m = rx.getMatch(line);
          if (m == null) 
            continue;
          else {
            inTable = true;
            // Drops the table prefix; the rest of the line goes round again, so the termination
            // and row prefixes later on the same line are still found.
            restofrow = line.substring(m.getEndIndex());
            continue;
          }
        } 
        
        /*
         * if we're inside a row, search the
         * line for the row terminator; otherwise
         * keep accumulating the row text.
         */
        
        if (inRow) {
          RE rx = mURLConfig.getRowTerminatorRX();
          REMatch m = rx.getMatch(line);
          
          if (m != null) {
            inRow = false;
            // With the row flag on, the row text keeps the terminator; otherwise it stops just
            // before it.
            if (mURLConfig.getRowIncSig()) 
              wstring += "\n" + line.substring(0,m.getEndIndex());
            else
              wstring += "\n" + line.substring(0,m.getStartIndex());
                      
            /*
             * Reset the column position
             */
            colpos = 0;
            restofrow = line.substring(m.getEndIndex());
            
            /*
             * check to see if there's a row
             * prefix in the remainder of our
             * line.
             */
            
            rx = mURLConfig.getRowPrefixRX();
            m = rx.getMatch(restofrow);
            if (m == null) {
              restofrow = null;
            }
            
            // A row whose text matches the filter is dropped, and the loop goes on reading.
            if (mURLConfig.getFilterRX() != null) {
              if(mURLConfig.getFilterRX().getMatch(wstring) != null) {
                wstring = "";
                inRow = false;
                continue;
              }
            }
            // A row that getCols rejects with an exception is logged and skipped rather than
            // ending the scan.
            try {
              return getCols(wstring);
            } catch (GeneralTelegraphException ex) { 
              Debug.println("got error while parsing row: " + ex);
              wstring = "";
              inRow = false;
              continue;
            }
          } else  {
            // No terminator on this line, so the whole line joins the row after a newline.
            wstring += "\n" + line;  
          }
        }      
        // Runs only when no row was open at the start of this pass; a closed row has already
        // returned or continued.
        if (!inRow) {
          RE rx = mURLConfig.getRowPrefixRX();
          REMatch m = rx.getMatch(line);
          if (m != null) {
            inRow = true;
            int startPos;
            // With the row flag on, the row text starts at the prefix itself rather than after it.
            if (mURLConfig.getRowIncSig()) 
              startPos = m.getStartIndex();
            else 
              startPos = m.getEndIndex();
            rx = mURLConfig.getRowTerminatorRX();
            m = rx.getMatch(line);            
            // Row starts and ends on the same line, so it is cut out and handled at once.
            if (m != null) {
              if (mURLConfig.getRowIncSig()) 
                wstring = line.substring(startPos, 
                              m.getEndIndex());
              else 
                wstring = line.substring(startPos, 
                              m.getStartIndex());
              restofrow = line.substring(m.getEndIndex());
              rx = mURLConfig.getRowPrefixRX();
              m = rx.getMatch(restofrow);
              if (m == null) {
                restofrow = null;
              }
              inRow = false;
              if (mURLConfig.getFilterRX() != null) {
                if(mURLConfig.getFilterRX().getMatch(wstring) != null) {
                  wstring = "";
                  continue;
                }
              }

              return getCols(wstring);
            } else {
              // Row runs past this line; its text so far is kept until a later line has the
              // terminator.
              wstring = line.substring(startPos); 
            }
          }
        }
      }      
    }  catch (Exception ex) {
      ex.printStackTrace();
      Debug.println(ex + " -- Scan failure in " + this);
      return null;
    }
  }

  /**
   * Takes the columns in order: for each colpos it finds the column prefix, searches for the
   * terminator from the value start, keeps the text between, then cuts the line after the
   * terminator so the next column is searched only in what remains. A missing column gets "NULL
   * VALUE" when its null flag is set; otherwise it stays null, the row is rejected, and the next
   * row from getNextRow is returned instead.
   */
  final private Object[] getCols(String line) 
     throws GeneralTelegraphException, REException
  {
    String row[] = new String[mURLConfig.getNumCols()];
    while (colpos < mURLConfig.getColNames().length) {
      RE rx = mURLConfig.getColPrefixRX(colpos);
      REMatch m = rx.getMatch(line); wstring = "";
      if (m != null) {
          inCol = true;
          int start;
          if (!mURLConfig.getIncludePre(colpos)) 
            start = m.getEndIndex();
          else
            start = m.getStartIndex();

          // A value starting with the configured bracket character uses the bracket-aware
          // terminator pattern.
          boolean bracketed = 
            (start < line.length() && line.charAt(start) == mURLConfig.getBracket());

          if (bracketed)
            rx = mURLConfig.getColTerminatorWithBracketRX(colpos);
          else
            rx = mURLConfig.getColTerminatorRX(colpos);
          m = rx.getMatch(line,start);
          
          // The terminator must not start before the value start; otherwise the column counts as
          // not found.
          if ((m != null) && start <= m.getStartIndex()) {
            if (!mURLConfig.getIncludeTerm(colpos)) {
            wstring += line.substring(start,
                                      m.getStartIndex());
                                      } else {
              wstring += line.substring(start,
                       m.getEndIndex());
            }

            // Example: "<b>A&amp;B</b>\n" becomes "AB". The per-column transform runs only when
            // strip is on.
            if (mURLConfig.getStrip() != 0) {
              RE rep = new RE("\n");
              wstring = rep.substituteAll(wstring," ");
              rep = new RE("<[^>]*>");
              wstring = rep.substituteAll(wstring,"");
              rep = new RE("&[^;]*;");
              wstring = rep.substituteAll(wstring,"");
              wstring = wstring.trim();

              rep = mURLConfig.getTransform(colpos);
              if (rep != null) {
                wstring = rep.substituteAll(wstring,mURLConfig.getRepString(colpos));
              }
            }
            row[colpos] = wstring;
            wstring = "";
            colpos++;
            // Later columns are searched only after this column's terminator.
            line = line.substring(m.getEndIndex());
          } else {
            // The column stays null, so the row is rejected unless this column's null flag is set.
            Debug.error("Start found but no term found for column "+
                        colpos + ":" + mURLConfig.getColNames()[colpos] + 
                        " in " + line + " starting at position " + start);
            colpos++;
          }
      } else {
        if (mURLConfig.getNullIfMissing(colpos)) {
          row[colpos] = "NULL VALUE";
          if (showInfo) 
            wstring = "";
          colpos ++;
        } else {
        Debug.error("Column "+colpos + ":" + mURLConfig.getColNames()[colpos] + 
                    " not found in " + line);
        colpos++;
        }
      }
    }
    // Reset so the next row starts at column 0.
    colpos = 0;
    boolean fail = false;
    // Any null column whose null flag is off rejects the whole row.
    for (int i = 0; i < row.length; i++) 
      if ((row[i] == null) && !mURLConfig.getNullIfMissing(i)) {
          fail = true;
      }
    if (!fail) {
        table.addElement(row);
        return row;
    }
    // Recurses to read the next row, so a run of rejected rows nests one call per rejected row.
    return getNextRow();
  }
  
  /**
   * Prints the column names, then each stored row in order.
   */
  public void printTable() {
    Debug.println("");
    Debug.println("");
    Debug.println("Table:");
    for (int i = 0; i < mURLConfig.getColNames().length; i++) 
      Debug.print(mURLConfig.getColNames()[i] + "         ");
    for (int j = 0; j < table.size(); j++) {
      Debug.println("");
      for (int i = 0; i < mURLConfig.getColNames().length; i++) 
          Debug.print(((String[])table.elementAt(j))[i] + "  ");
    }
    Debug.println("");
  }

  /**
   * Takes a config file path and a properties name, then prints every row and the average
   * milliseconds per getNextRow call.
   */
  static public void main(String args[]) {
    showInfo = true;
    try {
      URLConfig config = new URLConfig(new File(args[0]));
      int num = 0;
      long startTime = System.currentTimeMillis();
      for (int i = 0; i < 1; i++) {
        OldURLScan scan = new OldURLScan(config,NativeWrapper.getProperties(args[1]),false);
        while (!scan.mDone) {
          Object[] t = scan.getNextRow();
          if (t != null) {
            Debug.println(Arrays.asList(t));
          }
          // Counts getNextRow calls, including ones that returned null, not rows.
          num++;
        }
        if ((i % 10) == 0) {
          // Example: 200 ms over 50 calls prints "4.0:50".
          Debug.println((System.currentTimeMillis() - startTime)/
                        (num+0.0) + ":" + num);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    } 
  }


  public Vector getTable() {
      return table;
  }
  
  /**
   * Passes the config, properties and flag straight to AbstractURLScan.
   */
  public OldURLScan(URLConfig urlConfig,
                    SQLProperties properties, Boolean isScan)
     throws GeneralTelegraphException 
  {
      super(urlConfig,properties,isScan);
  }
  
  /**
   * As above, with an explicit url also passed to AbstractURLScan.
   */
  public OldURLScan(URLConfig urlConfig,
                    SQLProperties properties, String url, Boolean isScan)
     throws GeneralTelegraphException 
  {
      super(urlConfig,properties,url,isScan);
  }

}
