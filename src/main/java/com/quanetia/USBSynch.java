/*
 * Sends a card report to a desktop relay over a serial or USB CommConnection and, for a
 * synchronisation, reads the reply back. run calls doSynch only when synchIt is set. doSynch
 * builds the report and passes it to sendMessage, which tries connection strings until one opens,
 * writes the data with an end marker, and hands the input stream to SynchController. The
 * connection and both streams are kept in fields so that cancelSynch can close them, and it sets
 * the cancelled flag that sendMessage checks between steps.
 */
package com.quanetia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Gauge;

public class USBSynch implements Runnable
{
    private Gauge gauge;
    private trainChinese tc;
    private String url;
    private String message;
    private boolean synchIt;
    private CommConnection conn = null;
    private DataInputStream iStream = null;
    private DataOutputStream oStream = null;
    private boolean cancelled = false;

    /**
     * Markers written after the payload: sendEOF follows a synchronisation request and debugEOF a
     * plain message, and both end in CRLF.
     */
    private static String sendEOF = "//SEND//\r\n";
    private static String debugEOF = "//DEBUG//\r\n";

    public USBSynch(trainChinese tc, String url, String message, boolean synchIt, Gauge gauge) {
        this.tc = tc;
        this.url = url;
        this.message = message;
        this.synchIt = synchIt;
        this.gauge = gauge;

        cancelled = false;
    }

    /**
     * Reads the platform's comma-separated port list and picks one name: the entry starting at the
     * first "USB", else at the first "usb", else the first entry. For "COM1,USB2,COM3" the search
     * finds "USB" at index 5 and the next comma at 9, giving "USB2"; for "COM1,COM2" the comma at
     * 4 gives "COM1". Returns null when neither property yields a non-empty list.
     */
    private synchronized String choosePort()
    {
        String port = null;
        String ports = null;

        // Try the standard microedition.commports property first

        boolean failure = false;
        try {
            ports = System.getProperty("microedition.commports");
        } catch (Exception e) {
            failure = true;
        }

        // A missing property (null) is treated like a failed lookup, so the serialport.name
        // fallback is tried.
        failure = failure || (ports == null);

        // Fall back to serialport.name

        if (failure) {
            try {
                ports = System.getProperty("serialport.name");
            } catch (Exception e) {
                return null;
            }
        }

        if (ports == null || ports.length() <= 0) {
            return null;
        }

        if (ports.indexOf("USB") > -1) {
            int start = ports.indexOf("USB");
            int end = ports.indexOf(",", start);
            port = end > -1 ? ports.substring(start, end) : ports.substring(start);
        } else if (ports.indexOf("usb") > -1) {
            int start = ports.indexOf("usb");
            int end = ports.indexOf(",", start);
            port = end > -1 ? ports.substring(start, end) : ports.substring(start);
        } else {
            int comma = ports.indexOf(',');
            // A list that starts with a comma has its comma at index 0, so the whole string is
            // kept and then trimmed.
            if (comma > 0) {
                port = ports.substring(0, comma);
            } else {
                port = ports;
            }
        }

        return port.trim();
    }

    /**
     * Each close is attempted separately with its IOException ignored, so one failure does not
     * stop the other close or the setting of the flag that sendMessage checks.
     */
    public void cancelSynch() {
        try {
            if (iStream != null) iStream.close();
        } catch (IOException ioe) {
        }
        try {
            if (conn != null) conn.close();
        } catch (IOException ioe) {
        }
        cancelled = true;
    }

    public synchronized String sendMessage(final String url, String message,
            boolean synchIt, Gauge gauge)
            throws Exception {

        // If the device lacks the CommConnection API, the lookup throws and null is returned
        // instead of an error.
        try {
            Class.forName("javax.microedition.io.CommConnection");
        } catch (Exception noClass) {
            return null;
        }

        cancelled = false;

        // This is where the sending happens!
        // This method relies on a server software getting the
        // connection and running with it.

        gauge.setLabel("Getting port...");
        // The chosen port appears only in log and gauge text; the loop below builds its own
        // candidate strings.
        final String port = choosePort();

        if (port != null) {
            final String baud = "";

            System.out.println("It's likely to be port: " + port);

            String errorString = "";
            String connString = "";

            // Tries indexes 0 to 10 with seven forms each, up to 77 opens, and stops at the first
            // that succeeds. Cancellation is checked once per index, and "comm:0" is always the
            // first string tried.
            for (int i = 0; i < 11; i++) {
                if (cancelled) return "Operation cancelled.";
                final String[] connStrings = new String[] {
                    "comm:" + i + baud,
                    "comm:USB" + i + baud,
                    "comm://USB" + i + baud,
                    "comm://COM" + i + baud,
                    "comm://" + i + baud,
                    "COM" + i,
                    "USB" + i
                    };

                for (int j = 0; j < connStrings.length; j++) {
                    connString = connStrings[j];
                    System.out.println("Testing " + connString + " (" + port + ")");
                    try {
                        gauge.setLabel("Testing " + connString + " (" + port + ")");
                        conn = (CommConnection)Connector.open(connString);
                        gauge.setLabel("Opened port " + connString + "...");
                        System.out.println("Opened " + connString);
                    } catch (Throwable e) {
                        if (e instanceof ConnectionNotFoundException) {
                            errorString += "nf:[" + connString + "]\n";
                        } else {
                            errorString += e + ":[" + connString + "]";
                        }

                        conn = null;
                        gauge.setLabel("Finished testing " + connString + "...");
                    }

                    if (conn != null) break;
                }

                if (conn != null) break;
            }

            errorString += "\n";

            if (conn == null) throw new Exception("Couldn't open a connection. Make sure the relay is running. Your phone may not be compatible with this type of synchronisation.");

            gauge.setLabel("Connection open.");

            try {

                if (conn instanceof CommConnection) {
                    iStream = conn.openDataInputStream();
                    oStream = conn.openDataOutputStream();
                } else if (conn instanceof CommConnection) {
                    iStream = ((StreamConnection)conn).openDataInputStream();
                    oStream = ((StreamConnection)conn).openDataOutputStream();
                }

                gauge.setLabel("Sending card data via " + connString + "...");
                // ISO-8859-1 maps each character to a single byte for both the message and the
                // marker.
                byte[] data = message.getBytes("iso-8859-1");
                oStream.write(data);
                byte[] endOfData = (synchIt ? sendEOF : debugEOF).getBytes("iso-8859-1");
                oStream.write(endOfData);
                oStream.flush();

            } catch (IOException ioe) {
                // On a write failure the input stream and connection are closed before the
                // exception is passed on.
                cancelSynch();
                throw ioe;
            }

            // Only the output side is closed here; the input stream stays open for the reply.
            oStream.close();

            // Now open stream to read response!
            String result = "";
            if (synchIt) {
                gauge.setLabel("Awaiting response from " + connString + "...");
                generalParam.aux = "Reading data...";

                if (cancelled) return "Operation cancelled.";
                // The finally block closes the input stream and connection even if reading the
                // reply throws.
                try {
                    result += SynchController.readReceivedData(iStream, gauge, false);
                    generalParam.aux = "Synch successful";
                } finally {
                    iStream.close();
                    conn.close();
                }

                return result;
            } else {
                conn.close();
                return "Message sending complete on " + connString;
            }
        } else {
            return "Couldn't find a usable port. Try inserting the cable and restarting the app. Your phone may not be compatible with this type of synchronisation.";
        }
    }

    /**
     * Builds the report, tags it with "&mode=usb-relay", sends it and passes the reply to tc. Any
     * exception becomes an error alert and a null return.
     */
    public synchronized String doSynch() {
        try {
            gauge.setLabel("Analysing cards...");
            String report = CardStore.generateReportForServer(300) + "&mode=usb-relay";
            String response = sendMessage(url, report, true, gauge);
            tc.synchFinishedNotification(response);
            return response;
        } catch (Exception ex) {
            tc.switchDisplayable(new Alert("Error", "Please check your USB connection. You may need to restart the program after plugging in the cable.", null, null), tc.getSelectSynchMethod());
        }

        return null;
    }

    /**
     * Does nothing unless synchIt was set. The catch covers anything thrown outside doSynch's own
     * try, such as its alert call.
     */
    public void run() {
        try {
            if (synchIt) doSynch();
        } catch (Exception ex) {
            tc.switchDisplayable(new Alert("Error", "" + ex + " : " + ex.getMessage(), null, null), tc.getSelectSynchMethod());
        }
    }

}
