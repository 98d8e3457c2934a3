/*
 * These tests train the sample cards in one session that starts in startWithTheSampleSet. JUnit
 * runs them in name order, and they share the static view together with the cards' counters and
 * statuses. Each test picks up the card, mode and screen the previous one left. Near the end, the
 * session moves to the card list, which shows the statuses that training set. Buttons are pressed
 * the way the user does it: selectButton moves the focus, then the Select command, a fire key
 * press or a tap acts on the focused button.
 */
package com.quanetia;

import static com.quanetia.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Training the sample cards with the card view's keys and the Select command, and managing them from the list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {

    /**
     * The MIDlet's card view, read once at startup. Tests read its current card and mode before
     * each action changes them.
     */
    static CardView view;

    @BeforeClass
    public static void startWithTheSampleSet() throws Exception {
        startAsNewUser();
        select("Settings");
        await("Settings");
        // The first start-mode entry is chosen here. Test a then expects training to open on the
        // screen titled Reading.
        choice("Start with (see Help for info):").setSelectedIndex(0, true);
        command("Save");
        await("trainchinese");
        select("Begin training");
        view = ((trainChinese) midlet).cardView;
    }

    /** Presses the Select command on the button with this id. */
    static void press(int button) throws Exception {
        // Same path as the user: focus the button, then choose Select on the screen shown.
        view.selectButton(button);
        command("Select");
    }

    static int right(Card card, short mode) {
        return CardUtils.rightForCard(card, mode);
    }

    @Test
    public void a_aCardComesInTheStartModeAndHintRevealsTheNextPart() throws Exception {
        await("Reading");
        // Each hint adds one part to the card's content, so the count grows by one per hint.
        int shown = view.getContentCount();
        view.keyPressed(-5); // the fire key, on Hint where training starts
        assertEquals(shown + 1, view.getContentCount());
        paint(view);
        // tap works out the button's x position from the width and button list of the last paint,
        // so the view is painted first.
        tap(view, CardView.BTN_HINT); // the first touch on the drawn button acts
        assertEquals(shown + 2, view.getContentCount());
    }

    @Test
    public void a_bATextWhoseLastWordHoldsALineBreakIsDrawn() throws Exception {
        // This fresh view is never shown. The test passes if painting it does not throw.
        CardView text = new CardView();
        text.addContent("to study\n(verb)");
        paint(text);
    }

    @Test
    public void b_modesToggleButTheLastOneStays() throws Exception {
        Card card = view.myCard;
        while (view.getControlArea() != CardView.SEL_MODES) view.traverse(Canvas.RIGHT, 0, 0, null);
        for (int i = 0; i < 4; i++) {
            command("Select");
            view.traverse(Canvas.RIGHT, 0, 0, null);
        }
        // After four toggles, the mode value must be 16 both on the card in memory and on its
        // stored copy.
        assertEquals(16, card.tmd); // reading, recognition and translation off; dictation refused
        assertEquals(16, CardStore.retrieveCard(card.tId).tmd);
    }

    @Test
    public void c_examplesShowAndBackReturnsToTheCard() throws Exception {
        String mode = screen().getTitle();
        press(CardView.BTN_EXAMPLES);
        await("Examples");
        // The examples form shows the shared static examplesView, not the training view.
        assertSame(CardView.examplesView, ((Form) screen()).get(0));
        CardView.examplesView.keyPressed(8); // fire on Back
        await(mode);
        assertSame(view, ((Form) screen()).get(0));
    }

    @Test
    public void d_listenPlaysTheCardsAudio() throws Exception {
        Card card = view.myCard;
        press(CardView.BTN_LISTEN);
        // The card's audio record goes to the phone's player (here there is no sound device to hear it)
        assertEquals(card.audioRSId, AudioManager.pA.resID);
        assertTrue(alert().startsWith("You should have just heard a Chinese phrase."));
        command("No");
        // Answering No to the sound question clears the flag that marks a first playback.
        assertEquals(0, generalParam.hasNeverPlayedSoundBefore);
        assertSame(view, ((Form) screen()).get(0));
    }

    @Test
    public void e_dontKnowAndIKnowCountInTheCurrentModeAndBringTheNextCard() throws Exception {
        Card card = view.myCard;
        short mode = view.myTrainingMode;
        // The card and mode are captured before the press, because the press moves on to the next
        // card. The count is then checked against the captured pair.
        press(CardView.BTN_WRONG);
        assertEquals(1, CardUtils.wrongForCard(card, mode));
        assertNotSame(card, view.myCard);
        card = view.myCard;
        mode = view.myTrainingMode;
        view.selectButton(CardView.BTN_RIGHT);
        // Key code -5, the fire key, acts on the focused button the same way the Select command
        // does.
        view.keyPressed(-5);
        assertEquals(1, right(card, mode));
        assertNotSame(card, view.myCard);
    }

    @Test
    public void f_passingEveryModeOfACardIsWellDone() throws Exception {
        for (int i = 0; i < 30 && screen() instanceof Form; i++) press(CardView.BTN_RIGHT);
        assertEquals("Well done", screen().getTitle());
        assertTrue(alert().startsWith("You've learned that for now - it will sleep a while."));
        command("OK");
        await(CardUtils.stringFromTrainingMode(view.myTrainingMode));
        assertEquals(1, CardStore.numCardsInRS(6) - CardStore.numCardsInRS(1));
        command("Menu");
        await("trainchinese");
    }

    @Test
    public void g_theListIsInIdOrderWithSleepingCardsMarked() throws Exception {
        select("List all my cards");
        await("My cards");
        String[] expected = {"hello", "thank you", "friend"};
        for (int i = 0; i < 3; i++) {
            // The list follows ids 1 to 3. A card with status 6 is prefixed with "**".
            assertEquals((CardStore.retrieveCard(i + 1).status == 6 ? "**" : "") + expected[i], entries()[i]);
        }
        // Splitting with limit -1 keeps a leading empty piece, so pieces minus one equals the
        // number of marks. For example, "**hellothank youfriend" splits into two pieces, which
        // gives one mark.
        assertEquals(1, String.join("", entries()).split("\\*\\*", -1).length - 1);
    }

    @Test
    public void h_aListedCardIsSetAsLearnedOrDeletedOnlyAfterYes() throws Exception {
        java.util.List<Card> awake = new java.util.ArrayList<>();
        // Only cards with status 0 are taken. The test needs at least two of them: one to mark as
        // learned and one to delete.
        for (int id = 1; id <= 3; id++) if (CardStore.retrieveCard(id).status == 0) awake.add(CardStore.retrieveCard(id));
        Card learned = awake.get(0), deleted = awake.get(1);
        select(learned.transl);
        await("Card");
        java.lang.reflect.Field buttons = CardView.class.getDeclaredField("buttons");
        buttons.setAccessible(true);
        // A card opened from the list gets these five buttons, in this order.
        assertEquals(java.util.Arrays.asList(CardView.BTN_LISTEN, CardView.BTN_EXAMPLES, CardView.BTN_LEARNED,
                CardView.BTN_DELETE, CardView.BTN_CLOSE_VIEW), buttons.get(view));
        press(CardView.BTN_LEARNED);
        assertTrue(alert().startsWith("Are you sure this card is fully learned?"));
        command("No");
        await("Card");
        // Answering No changes nothing. Answering Yes sets status 8 and goes back to the list.
        assertEquals(0, learned.status);
        press(CardView.BTN_LEARNED);
        alert();
        command("Yes");
        await("My cards");
        assertEquals(8, learned.status);

        select(deleted.transl);
        await("Card");
        press(CardView.BTN_DELETE);
        assertTrue(alert().startsWith("Are you sure you want to delete this card"));
        command("No");
        await("Card");
        press(CardView.BTN_CLOSE_VIEW);
        await("My cards");
        select(deleted.transl);
        await("Card");
        press(CardView.BTN_DELETE);
        alert();
        command("Yes");
        await("My cards");
        assertEquals(9, deleted.status);
        // After one card is learned and one is deleted, only one of the three sample cards is
        // still listed.
        assertEquals(1, entries().length);
    }
}
