/*
 * Runs OldURLScan against a loopback HttpServer started before each test, where pages maps paths
 * to bodies and requested logs each request. config writes CONFIG, then a url for /page, then the
 * test's own lines into a temporary properties file, and open serves a page and scans it with that
 * config. rows reads until mDone, and table builds the expected two-column rows. printed captures
 * standard output and error together, and the last test runs OldURLScan's main in a child JVM.
 */
package telegraph.source.tupleReader.URLScan;

import static org.junit.Assert.*;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import telegraph.util.ProgramRun;
import telegraph.util.SQLProperties;
import telegraph.util.exceptions.GeneralTelegraphException;

public class OldURLScanTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private HttpServer server;
  private HttpContext root;
  private Map<String, String> pages = new HashMap<>();
  private List<String> requested = new ArrayList<>();

  /** Two columns a and b in td cells of tr rows of the table; each line overrides one key. */
  private static final String[] CONFIG = {
    "prefix=<table>", "termination=</table>", "rowPrefix=<tr>", "rowTerminator=</tr>",
    "rowIncSig=false", "strip=0", "dump=false", "columns=a, b",
    "a.prefix=<td>", "a.terminator=</td>", "a.includePre=false", "a.includeTerm=false",
    "b.prefix=<td>", "b.terminator=</td>", "b.includePre=false", "b.includeTerm=false" };

  @Before
  public void serve() throws Exception {
    // Port 0 lets the system pick a free port on the loopback address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    root = server.createContext("/", exchange -> {
      // The raw path and query record exactly what was sent; a request with no query logs ?null.
      requested.add(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
      byte[] body = pages.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
    // Clears the JVM-wide login that AbstractURLScan may have set, so it can't answer another
    // test's server.
    Authenticator.setDefault(null);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private File config(String... lines) throws Exception {
    List<String> all = new ArrayList<>(Arrays.asList(CONFIG));
    // Added after CONFIG and before lines, so a url line in lines replaces it, since the later
    // duplicate key wins in Properties.load.
    all.add("url=" + url("/page"));
    all.addAll(Arrays.asList(lines));
    File file = folder.newFile();
    Files.write(file.toPath(), all);
    return file;
  }

  private OldURLScan open(String page, String... lines) throws Exception {
    pages.put("/page", page);
    return new OldURLScan(new URLConfig(config(lines)), new SQLProperties(), false);
  }

  private static List<List<Object>> rows(OldURLScan scan) throws Exception {
    List<List<Object>> rows = new ArrayList<>();
    // Only mDone ends the loop and null rows are skipped, so the scan must set mDone for this to
    // return.
    while (!scan.mDone) {
      Object[] row = scan.getNextRow();
      if (row != null)
        rows.add(Arrays.asList(row));
    }
    return rows;
  }

  private static List<List<Object>> table(String... cells) {
    List<List<Object>> rows = new ArrayList<>();
    for (int i = 0; i < cells.length; i += 2)
      rows.add(Arrays.asList(cells[i], cells[i + 1]));
    return rows;
  }

  /** What action prints, to standard output and error. */
  private static String printed(ThrowingRunnable action) throws Throwable {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    // Set after setOut, so both streams go to the one buffer in the order written.
    System.setErr(System.out);
    try {
      action.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return printed.toString();
  }

  @Test
  public void fetchesConfigUrlWithEncodedPropertiesOrTheGivenUrl() throws Exception {
    pages.put("/page", "<table><tr><td>1</td><td>2</td></tr></table>");
    SQLProperties properties = new SQLProperties();
    properties.setProperty("q", "a b&c");
    URLConfig config = new URLConfig(config("url=" + url("/page?q=${q}")));
    assertEquals(table("1", "2"), rows(new OldURLScan(config, properties, false)));
    // ${q} with the value a b&c arrives URL-encoded, as a+b%26c.
    assertEquals("/page?q=a+b%26c", requested.get(0));
    // The given url replaces the config's url and is not expanded.
    assertEquals(table("1", "2"), rows(new OldURLScan(config, properties, url("/page?given"), false)));
    assertEquals("/page?given", requested.get(1));
  }

  @Test(timeout = 5000)
  public void handsRowsOnAsThePageArrivesAndStopsAtTheTermination() throws Exception {
    CountDownLatch firstRowRead = new CountDownLatch(1);
    server.createContext("/slow", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      // Flushing the headers lets the client's connect return before any body is sent, so the scan
      // starts with nothing buffered.
      out.flush();
      try {
        Thread.sleep(300);
        out.write("<p>head</p>\n<table><tr><td>1</td><td>2</td></tr>\n".getBytes());
        out.flush();
        // Holds back the rest until the test has its first row, proving that a row comes out
        // before the page is complete.
        firstRowRead.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
      }
      // The row after </table> must be ignored: only the 100 rows before the termination count.
      out.write(("<tr><td>3</td><td>4</td></tr>\n".repeat(100) + "</table>\n<tr><td>5</td><td>6</td></tr>\n").getBytes());
      exchange.close();
    });
    OldURLScan scan = new OldURLScan(new URLConfig(config()), new SQLProperties(), url("/slow"), false);
    assertEquals(Arrays.asList("1", "2"), Arrays.asList(scan.getNextRow()));
    firstRowRead.countDown();
    List<List<Object>> rest = rows(scan);
    assertEquals(100, rest.size());
    assertEquals(Arrays.asList("3", "4"), rest.get(99));
  }

  @Test
  public void cutsRowsOverLinesAndSeveralOnALine() throws Exception {
    // Row 2 is split by a newline, and rows 1 and 3 share a line with other rows.
    String page = "<table><tr><td>1</td><td>2</td></tr><tr><td>3</td>\n<td>4</td></tr><tr><td>5</td><td>6</td></tr></table>";
    assertEquals(table("1", "2", "3", "4", "5", "6"), rows(open(page)));
    // a finds the prefix <tr>, so with rowIncSig=true the row text must keep the row's own
    // markers.
    assertEquals(table("<tr>", "</td></tr>", "<tr>", "</td></tr>", "<tr>", "</td></tr>"),
                 rows(open(page, "rowIncSig=true", "a.prefix=<tr>", "a.includePre=true", "a.terminator=<td>",
                           "b.prefix=</td></tr>", "b.includePre=true", "b.terminator=</tr>", "b.includeTerm=true")));
  }

  @Test
  public void cutsColumnsAsConfigured() throws Throwable {
    // Row 1's a value starts with the bracket {, so it ends at } instead of </td>. Row 2 has one
    // cell, so b is NULL VALUE. Row 3 has no a, so it is reported and dropped.
    OldURLScan scan = open("<table>\n<tr><td>{x</td>}</td><td>y</td></tr>\n<tr><td>z</td></tr>\n<tr><b>w</b></tr>\n</table>",
                           "bracket={", "a.terminatorWithBracket=}", "a.includeTerm=true",
                           "b.includePre=true", "b.nullIfMissing=true");
    List<List<List<Object>>> rows = new ArrayList<>();
    // rows runs inside the lambda, which can't return a value, so its result is kept in a list.
    String err = printed(() -> rows.add(rows(scan)));
    assertEquals(table("{x</td>}", "<td>y", "z</td>", "NULL VALUE"), rows.get(0));
    // The message shows the row text without <tr>, since rowIncSig is false here.
    assertTrue(err, err.contains("Column 0:a not found in <b>w</b>"));
  }

  @Test
  public void cleansValuesWhenStripIsOn() throws Exception {
    String page = "<table><tr><td> <i>Big&amp;Co</i>\nLtd </td><td>price 12 or 13</td></tr></table>";
    String[] transform = { "b.transform=[0-9]+", "b.repString=N" };
    // With strip=0 the value keeps its tags, entity and newline, and the transform has no effect.
    assertEquals(table(" <i>Big&amp;Co</i>\nLtd ", "price 12 or 13"), rows(open(page, transform)));
    // strip=1 removes the tags and the &amp; entity, turns the newline into a space and trims the
    // ends, then replaces every match of [0-9]+ with N.
    assertEquals(table("BigCo Ltd", "price N or N"), rows(open(page, "strip=1", transform[0], transform[1])));
  }

  @Test
  public void dropsRowsMatchingTheFilter() throws Exception {
    String page = "<table>\n<tr><td>1</td><td>SKIP</td></tr>\n<tr><td>3</td>\n<td>SKIP</td></tr><tr><td>5</td><td>6</td></tr>\n</table>";
    // Both SKIP rows go, including the one cut across two lines.
    assertEquals(table("5", "6"), rows(open(page, "filter=SKIP")));
  }

  @Test
  public void noDataTextGivesNoRows() throws Exception {
    String page = "<p>No results</p><table>\n<tr><td>1</td><td>2</td></tr>\n</table>";
    assertEquals(table("1", "2"), rows(open(page)));
    // The no-data text matches before the table, and its presence yields no rows even though the
    // table is there.
    assertEquals(table(), rows(open(page, "noDataText=No res")));
  }

  @Test
  public void answersTheLoginWithTheConfigsUser() throws Exception {
    pages.put("/page", "<table><tr><td>1</td><td>2</td></tr></table>");
    root.setAuthenticator(new BasicAuthenticator("quotes") {
        public boolean checkCredentials(String user, String password) {
          return user.equals("ann") && password.equals("s3cret");
        }
      });
    URLConfig wrong = new URLConfig(config("user=ann", "password=wrong"));
    assertThrows(GeneralTelegraphException.class, () -> new OldURLScan(wrong, new SQLProperties(), false));
    assertEquals(table("1", "2"), rows(new OldURLScan(new URLConfig(config("user=ann", "password=s3cret")), new SQLProperties(), false)));
  }

  @Test
  public void keepsTheAcceptedRowsAndWarnsAfterTheEnd() throws Throwable {
    OldURLScan scan = open("<table>\n<tr><td>1</td><td>2</td></tr>\n<tr><td>5</td><td>6</td></tr>\n</table>");
    assertEquals(2, rows(scan).size());
    // getTable keeps each accepted row as an Object[] in page order.
    assertEquals(Arrays.asList("5", "6"), Arrays.asList((Object[]) scan.getTable().get(1)));
    // A call after mDone returns null and prints a warning.
    String printed = printed(() -> assertNull(scan.getNextRow()));
    assertTrue(printed, printed.contains("Already done with table"));
    printed = printed(scan::printTable);
    // Header names are padded to 10 characters, then each cell is followed by two spaces.
    assertTrue(printed, printed.contains("Table:\na         b         \n1  2  \n5  6  \n"));
  }

  @Test
  public void programPrintsRowsAndTheDumpAndEndsOnAConfigMistake() throws Exception {
    // There are two tables: only the first, up to its termination, may be read or dumped.
    pages.put("/page", "<table>\n<tr><td>1</td><td>2</td></tr>\n<tr><td>3</td><td>4</td></tr>\n</table>\n<table><tr><td>5</td><td>6</td></tr></table>\n");
    File properties = folder.newFile();
    // main takes the config path and a properties file path; the empty file gives no ${name}
    // values.
    ProgramRun run = new ProgramRun(OldURLScan.class, config("dump=true").getPath(), properties.getPath());
    assertEquals(run.output, 0, run.status);
    assertTrue(run.output, run.output.contains("[1, 2]\n[3, 4]\n"));
    assertTrue(run.output, run.output.matches("(?s).*\n[0-9.]+:3\n.*"));
    assertTrue(run.output, run.output.contains("Fetched Page Dump:\n\n<table>\n<tr><td>1</td><td>2</td></tr>"));
    assertFalse(run.output, run.output.contains("<td>5"));
    File lacksRowPrefix = config();
    List<String> lines = Files.readAllLines(lacksRowPrefix.toPath());
    // Drops the one required line so that URLConfig throws; main then exits with status 1 and the
    // message.
    lines.remove("rowPrefix=<tr>");
    Files.write(lacksRowPrefix.toPath(), lines);
    run = new ProgramRun(OldURLScan.class, lacksRowPrefix.getPath(), properties.getPath());
    assertEquals(1, run.status);
    assertTrue(run.output, run.output.contains("lacks required key rowPrefix"));
  }
}
