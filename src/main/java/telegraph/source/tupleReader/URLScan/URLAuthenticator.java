/*
 * Answers the platform's credential requests with one fixed user name and password, the password
 * held as a char array.
 */
package telegraph.source.tupleReader.URLScan;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class URLAuthenticator extends Authenticator {
    String user; char pass[];
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user, pass);
        }
        URLAuthenticator(String userName, String password) {
            user = userName;
            pass = password.toCharArray();
        }
    }
