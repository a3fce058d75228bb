/*
 * Makes a page that is still downloading readable as a blocking stream: PageBuffer fills
 * mStringBuf on its own thread while mReader hands out what has arrived. A read wakes only on a
 * notify on mStringBuf, so the filling side must notify after each append and after setting
 * readDone, or a reader can wait forever.
 */
package telegraph.source.tupleReader.URLScan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.Authenticator;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import telegraph.util.SQLProperties;
import telegraph.util.exceptions.GeneralTelegraphException;

/**
 * Opens a scan's page and starts a PageBuffer reading it in the background. The scan reads the
 * buffered text line by line through mReader, which waits for PageBuffer as the page arrives.
 */
public abstract class AbstractURLScan {

  protected URLConfig mURLConfig;
  protected BufferedReader mReader;
  protected boolean mDone = false;
  protected Boolean mIsScan;

  /** Filled by PageBuffer; notified on it as text arrives and when the read is over. */
  protected StringBuffer mStringBuf = new StringBuffer();
  protected volatile boolean mNoData = false;
  protected volatile boolean readDone = false;

  /**
   * Fetches the config's url, each ${name} in it replaced by the URL-encoded value of that
   * property.
   */
  public AbstractURLScan(URLConfig urlConfig, SQLProperties properties, Boolean isScan)
    throws GeneralTelegraphException
  {
    this(urlConfig, properties, expandURL(urlConfig.getURL(), properties), isScan);
  }

  public AbstractURLScan(URLConfig urlConfig, SQLProperties properties, String url, Boolean isScan)
    throws GeneralTelegraphException
  {
    mURLConfig = urlConfig;
    mIsScan = isScan;
    // Authenticator.setDefault is JVM-wide, so this login stays installed for every later
    // connection until something replaces it.
    if (urlConfig.getUser() != null)
      Authenticator.setDefault(new URLAuthenticator(urlConfig.getUser(), urlConfig.getPassword()));
    BufferedReader page;
    try {
      // Connecting here, on the caller's thread, makes an unreachable host or a refused login fail
      // the constructor itself.
      page = new BufferedReader(new InputStreamReader(new URL(url).openStream()));
    } catch (IOException e) {
      throw new GeneralTelegraphException("Can't open url " + url + ": " + e);
    }
    new Thread(new PageBuffer(page, this)).start();
    mReader = new BufferedReader(new Reader() {
        private int mPos = 0;

        public int read(char cbuf[], int off, int len) throws IOException {
          synchronized (mStringBuf) {
            while (mPos >= mStringBuf.length() && !readDone) {
              try {
                mStringBuf.wait();
              } catch (InterruptedException e) {
                throw new InterruptedIOException();
              }
            }
            // Returns what has arrived, up to len, rather than waiting to fill cbuf, which lets
            // readLine finish a line before the page ends.
            int n = Math.min(len, mStringBuf.length() - mPos);
            // For len above zero, n is zero only once readDone is set and every char was read,
            // which the BufferedReader takes as end of stream.
            if (n <= 0)
              return -1;
            mStringBuf.getChars(mPos, mPos + n, cbuf, off);
            mPos += n;
            return n;
          }
        }

        public void close() {
        }
      });
  }

  /**
   * URLEncoder also encodes $, { and }, so a substituted value can't form a new placeholder; for
   * example a b&c becomes a+b%26c.
   */
  private static String expandURL(String url, SQLProperties properties) {
    for (String name : properties.stringPropertyNames())
      url = url.replace("${" + name + "}",
                        URLEncoder.encode(properties.getProperty(name), StandardCharsets.UTF_8));
    return url;
  }
}
