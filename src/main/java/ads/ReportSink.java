/*
 * Receives report URLs; each implementation decides how a URL is sent.
 */
package ads;

public interface ReportSink {

    void report(String url);
}
