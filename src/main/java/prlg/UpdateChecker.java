/*
 * Fetches the page that states the newest published version of the program and returns that
 * version. The system property prlg.versionUrl, where set, names the page fetched in place of the
 * address that the caller passes, so the check can be pointed at a server on this machine.
 */
package prlg;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the published version from the update page.
 */
public final class UpdateChecker {

    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    private UpdateChecker() {
    }

    /**
     * @param url the address of the update page.
     * @param timeoutMillis the connect and the read timeout.
     * @return the first dotted number on the page, for example 2.4.
     * @throws IOException if the request fails, the status is not 200 or the page states no version.
     * @throws URISyntaxException if the address is malformed.
     */
    static String fetchVersion(String url, int timeoutMillis) throws IOException, URISyntaxException {
        URI uri = new URI(System.getProperty("prlg.versionUrl", url));
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status " + connection.getResponseCode() + " from " + uri);
            }
            try (InputStream input = connection.getInputStream()) {
                Matcher matcher = VERSION.matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                if (!matcher.find()) {
                    throw new IOException("No version stated on " + uri);
                }
                return matcher.group();
            }
        } finally {
            connection.disconnect();
        }
    }
}
