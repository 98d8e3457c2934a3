/*
 * These tests follow one new user through the app: the welcome guide, the help sections,
 * statistics before any update, updating without an account, the settings, and a second start. The
 * MIDlet starts once for the whole class, and JUnit runs the methods in name order. Each test
 * therefore begins where the previous one ended, usually on the main menu, and relies on what
 * earlier tests saved. The last test exits and starts again, so the settings it checks must come
 * back from the record store files written on exit.
 */
package com.quanetia;

import static com.quanetia.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new user's journey: first start, help, settings, exit and the second start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstStartTest {

    /**
     * Runs once, with no per-test setup, so screen state and saved settings carry from one test
     * into the next.
     */
    @BeforeClass
    public static void firstStart() throws Exception {
        start();
    }

    @Test
    public void a_welcomeGuideThenMenuWithTheSampleCards() throws Exception {
        await("Guide");
        assertTrue(cardText().contains("[Welcome to trainchinese.]"));
        command("Menu");
        await("trainchinese");
        select("List all my cards");
        await("My cards");
        // A first start loads exactly these three sample cards, in this order.
        assertArrayEquals(new String[] {"hello", "thank you", "friend"}, entries());
        command("Menu");
        await("trainchinese");
    }

    @Test
    public void b_eachHelpSectionOpensAndMenuReturnsToTheIndex() throws Exception {
        select("Help");
        await("Help index");
        String[] sections = entries();
        // There must be exactly five sections, and the loop below expects each of them to open a
        // different text.
        assertEquals(5, sections.length);
        select(sections[0]);
        await("Guide");
        // The guide form's first item is its card view. It has to be painted before scrollMax is
        // known.
        CardView guide = (CardView) ((Form) screen()).get(0);
        paint(guide);
        assertTrue(guide.scrollMax > 60);
        onPhone(() -> guide.pointerPressed(60, 150));
        // The press at y=150 is followed by drags to 140, 130 and 120, which moves the finger 30
        // pixels up in total. A paint after each drag lets the view apply the move, as the phone
        // would.
        for (int y = 140; y >= 120; y -= 10) {
            int to = y;
            onPhone(() -> guide.pointerDragged(60, to));
            paint(guide);
        }
        assertEquals(30, guide.desiredScrollAmount); // the text follows the finger
        command("Menu");
        await("Help index");
        // A set keeps only distinct texts, so a size of five means no two sections showed the same
        // guide.
        java.util.Set<String> texts = new java.util.HashSet<>();
        for (String section : sections) {
            select(section);
            await("Guide");
            texts.add(cardText());
            command("Menu");
            await("Help index");
        }
        assertEquals(5, texts.size());
        command("Menu");
        await("trainchinese");
    }

    @Test
    public void c_statisticsBeforeAnySynchAskForAnUpdate() throws Exception {
        select("Statistics");
        await("Statistics");
        assertTrue(cardText().contains("please update your cards first"));
        command("Menu");
        await("trainchinese");
    }

    @Test
    public void d_updateCardsWithoutAnAccountLeadsToSettings() throws Exception {
        select("Update cards");
        // With no account saved, the update stops at an alert, and that alert offers the Settings
        // command.
        assertTrue(alert().contains("username and password on the Settings screen"));
        command("Settings");
        await("Settings");
        command("Save");
        await("trainchinese");
    }

    @Test
    public void e_settingsAreSavedAndAChangedLoginIsConfirmed() throws Exception {
        select("Settings");
        await("Settings");
        // The form's first item is the username field, which is empty for a new user.
        assertEquals("", ((javax.microedition.lcdui.TextField) ((Form) screen()).get(0)).getString());
        // These calls change the choice groups directly, without any item events. The Save command
        // reads them from the form.
        choice("Start with (see Help for info):").setSelectedIndex(3, true);
        choice("Learning condition").setSelectedIndex(2, true);
        choice("Minimum active cards").setSelectedIndex(2, true);
        command("Save");
        await("trainchinese");
        assertEquals(16, generalParam.startTrainingMode);

        select("Settings");
        await("Settings");
        type("E-mail or username from flashcards.example", "someone");
        command("Save");
        // Changing the login has to be confirmed. Answering No below keeps the username empty and
        // leaves all three sample cards in the store.
        assertTrue(alert().startsWith("Are you sure you want to change your login?"));
        command("No");
        await("Settings");
        assertEquals("", generalParam.uname);
        assertEquals(3, CardStore.numCardsInRS(99));
        // Setting the field back to the empty saved value lets Save return straight to the menu,
        // with no confirmation.
        type("E-mail or username from flashcards.example", "");
        command("Save");
        await("trainchinese");
    }

    @Test
    public void f_exitSavesAndTheNextStartGoesToTheMenuWithTheSettings() throws Exception {
        String longName = "a.username.longer.than.32.characters@example.org"; // the account form takes 64
        // The long name is set directly in the parameters, bypassing the form, so only the save on
        // Exit can carry it to the next start.
        generalParam.uname = longName;
        command("Exit");
        start();
        await("trainchinese");
        select("Settings");
        await("Settings");
        assertTrue(choice("Start with (see Help for info):").isSelected(3));
        assertTrue(choice("Learning condition").isSelected(2));
        assertTrue(choice("Minimum active cards").isSelected(2));
        // The whole name, longer than 32 characters, is read back on the second start.
        assertEquals(longName, ((javax.microedition.lcdui.TextField) ((Form) screen()).get(0)).getString());
    }
}
