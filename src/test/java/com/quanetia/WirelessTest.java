package com.quanetia;

import static com.quanetia.Phone.*;
import static org.junit.Assert.*;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Updating cards over Wireless from the server stand-in, and what the phone then shows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WirelessTest {

    @BeforeClass
    public static void startWithServer() throws Exception {
        startServer();
        startAsNewUser();
    }

    /**
     * Leaves the phone on the result form, so callers go back with Menu themselves.
     */
    static String synch() throws Exception {
        select("Update cards");
        await("Select Method");
        select("Wireless");
        await("Update cards");
        return text();
    }

    @Test
    public void a_aWrongPasswordIsTold() throws Exception {
        // login confirms the change of login when asked. The wrong password only shows up once the
        // update runs.
        login("test", "wrong");
        assertTrue(synch().startsWith("Your login was incorrect."));
        command("Menu");
        await("trainchinese");
    }

    @Test
    public void b_theCardsArriveAndTheFeedbackIsShown() throws Exception {
        login("test", "test");
        assertEquals("Cards updated: 8 new, 0 removed from the phone, 0 woken up. You have 8 cards in training.", synch());
        command("Menu");
        await("trainchinese");
        select("List all my cards");
        await("My cards");
        assertArrayEquals(new String[] {"hello", "thank you", "friend", "to study", "to eat a meal", "to drink tea", "water", "book"}, entries());
        Card card = CardStore.retrieveCard(4);
        assertTrue(card.pngChineseSize > 0 && card.pngPinyinSize > 0);
        // Example ids are stored with a comma on each side.
        assertEquals(",401,402,", card.listExampleIDs);
        assertTrue(CardStore.retrieveCard(1).audioSize > 0);
        command("Menu");
        await("trainchinese");
    }

    @Test
    public void c_statisticsShowTheGraphsAndCounts() throws Exception {
        select("Statistics");
        await("Statistics");
        String shown = cardText();
        assertTrue(shown.contains("[Last six weeks]:"));
        assertTrue(shown.contains("[Last six months]:"));
        assertTrue(shown.contains("Cards on phone: 8"));
        assertTrue(shown.contains("- Unlearned: 8"));
        // A graph is any content line whose stats field is not null. The statistics card must have
        // three of them.
        assertEquals(3, countGraphs());
        command("Menu");
        await("trainchinese");

        // The helper below changes the JVM's default zone, so it is saved here and restored in
        // finally.
        TimeZone before = TimeZone.getDefault();
        try {
            // The app must count calendar days in the local zone. One of the days counted has only
            // 23 hours.
            int days = lastRunBeforeTheClocksWentForward();
            select("Statistics");
            await("Statistics");
            assertTrue(cardText().contains("Days since you last ran trainchinese: " + days + "\n"));
        } finally {
            TimeZone.setDefault(before);
        }
        command("Menu");
        await("trainchinese");
    }

    /** Dates the last run, as saved, before the last change to summer time; the parameters are read again. Returns the days since then. */
    static int lastRunBeforeTheClocksWentForward() {
        // Walks back from now one whole day at a time. The first day whose zone offset is smaller
        // than today's lies just before the latest change to summer time. Sydney and Berlin change
        // in opposite halves of the year, so at least one of them has a change within the past
        // year.
        long now = System.currentTimeMillis();
        for (String zone : new String[] {"Australia/Sydney", "Europe/Berlin"}) {
            TimeZone tz = TimeZone.getTimeZone(zone);
            for (int days = 2; days < 366; days++) {
                long then = now - days * 86400000L;
                if (tz.getOffset(now) > tz.getOffset(then)) {
                    TimeZone.setDefault(tz);
                    ((Snapshot) generalParam.lastSixDays.lastElement()).timestamp = then;
                    generalParam.saveParam();
                    generalParam.retrieveParam();
                    ZoneId id = tz.toZoneId();
                    // Counts calendar days in that zone, not elapsed milliseconds divided by a
                    // day.
                    return (int) ChronoUnit.DAYS.between(Instant.ofEpochMilli(then).atZone(id).toLocalDate(), LocalDate.now(id));
                }
            }
        }
        // Reached only if neither zone's offset changed forward within the year scanned.
        throw new AssertionError("no clock change in a year");
    }

    static int countGraphs() throws Exception {
        java.lang.reflect.Field content = CardView.class.getDeclaredField("content");
        content.setAccessible(true);
        int graphs = 0;
        for (Object item : (java.util.Vector) content.get(((Form) screen()).get(0))) {
            java.lang.reflect.Field stats = item.getClass().getDeclaredField("stats");
            stats.setAccessible(true);
            if (stats.get(item) != null) graphs++;
        }
        return graphs;
    }

    @Test
    public void d_countersAreKeptAndALearnedCardIsGoneAfterTheNextSynch() throws Exception {
        // The counters are set and saved directly, so the synch below can be checked to keep them.
        Card trained = CardStore.retrieveCard(2);
        trained.nCW = 2;
        trained.nTR = 1;
        CardStore.saveCard(trained, true);
        select("List all my cards");
        await("My cards");
        select("water");
        await("Card");
        // A card opened from the list is shown in the MIDlet's card view, so its buttons are
        // focused there.
        midletCardView().selectButton(CardView.BTN_LEARNED);
        command("Select");
        alert();
        command("Yes");
        await("My cards");
        // The learned card stays in the cache until the next synch.
        assertEquals(8, CardStore.cardCache.size());
        command("Menu");
        await("trainchinese");
        assertTrue(synch().startsWith("Cards updated: 0 new, 1 removed from the phone"));
        // The synch removes the learned card: the one with id 7 is no longer in the store. The
        // other card keeps the counters it was given.
        assertNull(CardStore.retrieveCard(7));
        assertEquals(2, CardStore.retrieveCard(2).nCW);
        assertEquals(1, CardStore.retrieveCard(2).nTR);
        command("Menu");
        await("trainchinese");
    }

    static CardView midletCardView() {
        return ((trainChinese) midlet).cardView;
    }

    @Test
    public void e_helpFromTheMethodListReturnsToIt() throws Exception {
        select("Update cards");
        await("Select Method");
        select("Help");
        await("Guide");
        assertTrue(cardText().contains("[Let's get some cards.]"));
        command("Menu");
        // Menu from the guide returns to the method list it was opened from, not to the main menu.
        await("Select Method");
        command("Menu");
        await("trainchinese");
    }

    @Test
    public void f_aNewerVersionIsOffered() throws Exception {
        // With this property set, choosing Wireless first shows an alert about version 9.9.
        System.setProperty("latest.version", "9.9");
        select("Update cards");
        await("Select Method");
        select("Wireless");
        assertTrue(alert().startsWith("A newer version (9.9)"));
        // No skips the download and carries on with the update.
        command("No");
        await("Update cards");
        command("Menu");
        await("trainchinese");
        select("Update cards");
        await("Select Method");
        select("Wireless");
        alert();
        // This test ends on an alert, which g dismisses first.
        command("Yes");
        // The emulator's platformRequest can't open a browser: the app says so over the result
        assertTrue(alert().startsWith("If you don't see your phone's browser"));
    }

    @Test
    public void g_resetCardsRemovesThemAllAfterAsking() throws Exception {
        // Dismisses the alert f left, and expects to land on the Update cards form.
        dismissToMenu();
        select("Update cards");
        await("Select Method");
        select("Reset cards");
        assertTrue(alert().startsWith("Are you sure you want to remove all cards saved on the phone?"));
        command("Yes");
        assertEquals("All card data removed from phone.", alert());
        command("OK");
        await("trainchinese");
        // Reset leaves no cards in the store.
        assertEquals(0, CardStore.numCardsInRS(99));

        select("Begin training");
        // Training with no cards shows the No Cards screen instead of a card.
        await("No Cards");
        command("OK");
        await("trainchinese");
        select("Update cards");
        await("Select Method");
        select("Reset cards");
        // Asking for a reset again finds nothing to remove. The class ends on this alert.
        assertTrue(alert().startsWith("There is no data to erase."));
    }

    /**
     * OK on the alert gives back the Update cards form, and Menu then returns to the main menu.
     */
    static void dismissToMenu() throws Exception {
        command("OK");
        await("Update cards");
        command("Menu");
        await("trainchinese");
    }
}
