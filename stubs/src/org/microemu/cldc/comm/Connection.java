/*
 * STAND-IN for the phone's USB cable and the PC relay program together, which can't be had here.
 * MicroEmulator has no comm: protocol; its Connector loads this class for "comm:" addresses.
 * A port opens only when the phone lists it in microedition.commports. What the app writes up to
 * "//SEND//\r\n" is POSTed, as the relay does, to the server URL that the app itself uses (so it
 * goes through the JVM's http.proxyHost / http.proxyPort settings), and the server's reply is what
 * the app then reads. Closing the output does not close the input.
 */
package org.microemu.cldc.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements CommConnection, ConnectionImplementation {

    static final String SERVER_URL = "http://www.flashcards.example/v1/synch/synchJavaPhone.php";
    static final String SEND = "//SEND//\r\n";

    private InputStream reply = new ByteArrayInputStream(new byte[0]);

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        String port = name.substring(name.indexOf(':') + 1);
        if (port.indexOf(';') > -1) port = port.substring(0, port.indexOf(';'));
        String ports = "," + System.getProperty("microedition.commports", "") + ",";
        if (port.isEmpty() || ports.indexOf("," + port + ",") < 0) throw new ConnectionNotFoundException("No port " + port);
        return new Connection();
    }

    /** The relay: posts the report to the server and keeps the server's reply for the phone to read. */
    void relay(byte[] report) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(SERVER_URL).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(report);
        }
        try (InputStream in = http.getInputStream()) {
            reply = new ByteArrayInputStream(in.readAllBytes());
        }
    }

    public InputStream openInputStream() {
        return new InputStream() {
            public int read() throws IOException {
                return reply.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return reply.read(b, off, len);
            }
        };
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        return new ByteArrayOutputStream() {
            public void flush() throws IOException {
                String written = new String(toByteArray(), StandardCharsets.ISO_8859_1);
                if (written.endsWith(SEND)) {
                    reset();
                    relay(written.substring(0, written.length() - SEND.length()).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        };
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Always 0 in this stub. A CommConnection on a phone reports the serial speed in use.
     */
    public int getBaudRate() {
        return 0;
    }

    /**
     * The argument is ignored and 0 is returned. A real CommConnection returns the rate actually
     * set.
     */
    public int setBaudRate(int baudrate) {
        return 0;
    }

    public void close() {
    }
}
