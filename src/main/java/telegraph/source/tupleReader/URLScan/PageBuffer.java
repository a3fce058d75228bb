/*
 * Runs on its own thread, reading the page in chunks of 2048 characters and copying only the text
 * from the table prefix to the end of the termination match into the scan's shared mStringBuf.
 * Each change to that buffer is made under its lock and followed by notify, which wakes a consumer
 * waiting on it. Until the prefix turns up, chunks gather in a local buffer, which is also checked
 * for the no-data text; a match there sets mNoData and stops reading. At the end, readDone is set,
 * the reader is closed and a last notify lets a waiting consumer see the end.
 */
package telegraph.source.tupleReader.URLScan;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.io.BufferedReader;

class PageBuffer implements Runnable {
    BufferedReader mR; 
    AbstractURLScan mS;
    /**
     * Checked after each read; once set, run returns without setting readDone or closing the
     * reader.
     */
    boolean stop = false;
    final int BUF_SIZE = 2048;

    public void run()
    {
        RE nodatatext = mS.mURLConfig.getNoDataText(),
           prefix = mS.mURLConfig.getPrefixRX(),
           term = mS.mURLConfig.getTerminationRX();
        StringBuffer lbuf = new StringBuffer();
        boolean inData = false;
        char buf[] = new char[BUF_SIZE];
        REMatch match;

        try {
            int read;

            while ((read = mR.read(buf,0,BUF_SIZE)) > 0) {
                
                if (stop) 
                    return;
                
                if (inData) {
                    synchronized(mS.mStringBuf) {
                        mS.mStringBuf.append(buf,0,read);
                        // The termination is searched across the whole shared buffer, and
                        // everything after its match is deleted.
                        match = term.getMatch(mS.mStringBuf);
                        if (match != null) { 
                            mS.mStringBuf.delete(match.getEndIndex(),
                                                 mS.mStringBuf.length());
                            break;
                        } 
                        else {
                            mS.mStringBuf.notify();
                        }
                    }
                } 
                else {
                    
                    lbuf.append(buf,0,read);

                    if (nodatatext != null) {
                        match = nodatatext.getMatch(lbuf);
                        if (match != null) {
                          mS.mNoData = true;
                          break;
                        }
                    }
                    // The prefix is searched in all text gathered so far, so a prefix split across
                    // two chunks is still found.
                    match = prefix.getMatch(lbuf);
                    if (match != null) {
                        inData = true;
                        synchronized(mS.mStringBuf) {
                            // The copy starts at the prefix itself, so the consumer sees the
                            // prefix too.
                            mS.mStringBuf.append(lbuf.substring
                                                 (match.getStartIndex()));
                            // A termination already in this text ends the page here too.
                            match = term.getMatch(mS.mStringBuf);
                            if (match != null) {
                                mS.mStringBuf.delete(match.getEndIndex(),
                                                     mS.mStringBuf.length());
                                break;
                            }
                            mS.mStringBuf.notify();
                        }
                    } 
                }
                
            } 
        }  catch (Exception e) {
            e.printStackTrace();
        }
        
        // Set before the final notify so that a woken consumer finds the read finished.
        mS.readDone = true;
        try {
            mR.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized(mS.mStringBuf) {
            mS.mStringBuf.notify();
        }
        
        if (mS.mURLConfig.getDump()) {
            System.out.println("Fetched Page Dump:\n");
            System.out.println(mS.mStringBuf);
        }
        
    }

    PageBuffer(BufferedReader reader, AbstractURLScan scan) {
        mR = reader; mS = scan;  
    }
    
}
