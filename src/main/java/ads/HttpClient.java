/*
 * Performs blocking GET and POST requests over HttpURLConnection and returns the whole response
 * body. Both go through request, which sets fixed timeouts and the given headers and turns any
 * status outside 2xx into an IOException. get decodes the bytes as UTF-8 text, and post returns
 * them raw.
 */
package ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {

    /**
     * @return the body of the answer as text
     * @throws IOException also when the answer is not 2xx
     */
    public static String get(String url, Map<String, String> headers) throws IOException {
        return new String(request("GET", url, headers), "utf-8");
    }

    /**
     * Posts an empty body to the url.
     *
     * @return the body of the answer
     * @throws IOException also when the answer is not 2xx
     */
    public static byte[] post(String url, Map<String, String> headers) throws IOException {
        return request("POST", url, headers);
    }

    private static byte[] request(String method, String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Both the connect and the read wait give up after 15 seconds, which reaches the
            // caller as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                // Opening and closing the output stream without writing sends the POST with an
                // empty body.
                connection.getOutputStream().close();
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, 304 gives 3
            // and throws.
            if (code / 100 != 2) {
                throw new IOException("http " + code + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
