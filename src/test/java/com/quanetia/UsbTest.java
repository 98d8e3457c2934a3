package com.quanetia;

import static com.quanetia.Phone.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Updating cards through the USB cable and the PC relay (both stand-ins) from the server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UsbTest {

    @BeforeClass
    public static void startWithServer() throws Exception {
        startServer();
        startAsNewUser();
        login("test", "test");
    }

    /**
     * Reads the result form's text before leaving it. The caller gets that text and is back on the
     * main menu.
     */
    static String synchOverUsb() throws Exception {
        select("Update cards");
        await("Select Method");
        select("USB to PC");
        await("Update cards");
        String result = text();
        command("Menu");
        await("trainchinese");
        return result;
    }

    @Test
    public void a_withoutAPortTheAppSaysSo() throws Exception {
        assertTrue(synchOverUsb().startsWith("Couldn't find a usable port."));
    }

    @Test
    public void b_theCardsArriveThroughTheRelay() throws Exception {
        System.setProperty("microedition.commports", "COM0,USB1");
        assertEquals("Cards updated: 8 new, 0 removed from the phone, 0 woken up. You have 8 cards in training.", synchOverUsb());
        select("List all my cards");
        await("My cards");
        assertArrayEquals(new String[] {"hello", "thank you", "friend", "to study", "to eat a meal", "to drink tea", "water", "book"}, entries());
        assertTrue(CardStore.retrieveCard(8).pngChineseSize > 0);
    }

    @Test
    public void c_continueDuringTheTransferCancelsIt() throws Exception {
        // posted fires once the relay's request body has been read. continued holds back the reply
        // until the test has pressed Continue.
        CountDownLatch posted = new CountDownLatch(1), continued = new CountDownLatch(1);
        HttpServer slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowServer.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            posted.countDown();
            try {
                // The wait is bounded, so the handler cannot block forever if the test fails
                // first.
                continued.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // A length of -1 sends the reply with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slowServer.start();
        // The app reaches the server through the proxy port, so changing it sends the relay's post
        // to the slow server.
        System.setProperty("http.proxyPort", "" + slowServer.getAddress().getPort());
        try {
            command("Menu");
            await("trainchinese");
            select("Update cards");
            await("Select Method");
            select("USB to PC");
            assertTrue(posted.await(30, TimeUnit.SECONDS)); // the relay's post is under way
            // Continue is pressed while the reply is still held back. Only after that is the reply
            // released.
            command("Continue");
            continued.countDown();
            await("Update cards");
            assertEquals("Operation cancelled.", text());
        } finally {
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
            slowServer.stop(0);
        }
        command("Menu");
        await("trainchinese");
    }
}
