/*
 * Posts the card report to a server over HTTP and reads the reply through SynchController. Errors
 * inside the request are returned as message strings rather than thrown. run calls doSynch and
 * passes the string to tc. internalInfo tracks the current stage so that a failure can be reported
 * by where it happened.
 */
package com.quanetia;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Gauge;

public class WirelessSynch implements Runnable
{

    private String address;
    private Gauge gauge;
    private HttpConnection http;
    private trainChinese tc;

    /**
     * Gauge labels; READING_DATA is also written to generalParam.aux.
     */
    static final String ESTABLISH_CONNECTION = "Making connection...";
    static final String SENDING_REQUEST = "Sending request...";
    static final String WAITING_FOR_ANSWER = "Please wait while the server processes your cards (up to 1 min)...";
    static final String READING_DATA = "Reading data...";
    static final String CONNECTION_FAILED = "Connection failed...";

    public WirelessSynch(trainChinese tc, String url, Gauge gauge) {
        this.address = url;
        this.gauge = gauge;
        this.http = null;
        this.tc = tc;
    }

    /**
     * Steps run in a fixed order: build the report, open the connection, set POST and the content
     * type before opening the output stream, write, then request the response code. Every return
     * after the connection opens passes through finally, which closes output, input and
     * connection.
     */
    public String doSynch()
    {
        DataInputStream is = null;
        OutputStream os = null;
        String internalInfo = "";

        String result = "Synch could not complete.";

        if (gauge != null)  try { gauge.setLabel("Analysing cards..."); } catch (Exception e) {}

        String report = CardStore.generateReportForServer(300);

        System.out.println(report);

        // An empty report stops the method before any connection is made.
        if (report.equals("")) return "Error reading card data. You may need to delete and reinstall this application.";
        report = report + "&mode=over-the-air";

        if (gauge != null)  try { gauge.setLabel(SENDING_REQUEST); } catch (Exception e) {}
        try {
            // The third argument asks the platform for timeout exceptions.
            http = (HttpConnection)Connector.open(address, Connector.READ_WRITE, true);
            internalInfo = "http OK ";
        } catch (Throwable throwable) {
            if (http != null) try { http.close(); } catch (Exception ex) { }
            return "Connection failed. Check your connection settings.";
        }

        try {
            internalInfo = "connecting";
            http.setRequestMethod(HttpConnection.POST);
            internalInfo = "setting connection headers";
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            os = http.openOutputStream();
            internalInfo = "opening connection stream";
            os.write(report.getBytes());
            internalInfo = "sending data";

            // Gauge failures are swallowed so that a display problem cannot abort the request.
            try { internalInfo = "setting gauge (!)";
                  if (gauge != null)  gauge.setLabel(WAITING_FOR_ANSWER); } catch (Exception e) {}
            internalInfo = "sending data";
            // If this call throws, internalInfo is "sending data", so the message reads "There was
            // an error while sending data".
            int rCode = http.getResponseCode();

            // Any status other than 200 returns the code in the message, for example "Error (404)
            // contacting server".
            if (rCode == HttpConnection.HTTP_OK) {

                is = http.openDataInputStream();

                internalInfo = "reading cards";

                generalParam.aux = READING_DATA;

                result = SynchController.readReceivedData(is, gauge, false);

                internalInfo = "finishing";

            } else {
                return "Error (" + rCode + ") contacting server. Check your connection settings.";
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures while reading the body are reported as a login problem; failures at every
            // other stage name that stage.
            if (internalInfo.equals("reading cards")) return "Problem getting card data. Check your username and password settings.";
            return "There was an error while " + internalInfo + ". Check your connection settings.";
        } finally {
            try {
                if (os != null) os.close();
                if (is != null) is.close();
                if (http != null) http.close();
            } catch (Exception ex2) {}
        }

        // Only a successful read of the response reaches this point.
        generalParam.aux = "Complete.";
        return result;
    }

    /**
     * doSynch already turns its own request errors into messages, so this catch covers exceptions
     * from the notification call.
     */
    public void run() {
        try {
            String response = doSynch();
            tc.synchFinishedNotification(response);
        } catch (Exception ex) {
            tc.switchDisplayable(new Alert("Error", ex.getMessage(), null, null), tc.getSelectSynchMethod());
        }
    }
}
