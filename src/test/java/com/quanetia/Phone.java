package com.quanetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import stubs.SynchServer;

/**
 * Test harness: runs the MIDlet in MicroEmulator inside this JVM, as the user's phone does, and
 * drives its screens as the user does. The phone's record stores are files in a fresh folder, so a
 * second start finds what the first one saved.
 */
class Phone {

    static MIDlet midlet;
    static HttpServer server;

    static {
        try {
            // Set before the emulator first runs, so the file record stores begin empty and the
            // first start is a new user's.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception.
            throw new RuntimeException(e);
        }
    }

    /** Starts the server stand-in on a free loopback port; the phone reaches it through the proxy settings. */
    static void startServer() throws Exception {
        server = new SynchServer(new File("stubs/data")).start(0);
        // All of the app's HTTP goes to this server through the proxy. UsbTest points the port
        // elsewhere for a while.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    /**
     * Starts the MIDlet. The first start shares the test's classes; a later one loads the MIDlet's
     * classes afresh, as a new start of the phone's JVM does.
     */
    static MIDlet start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "file"));
        // A null MIDlet means the first start in this JVM. Later starts load target/classes again,
        // so static fields begin unset and must be read back from the record stores.
        args.addAll(before == null ? java.util.Arrays.asList("--usesystemclassloader")
                : java.util.Arrays.asList("--appclasspath", "target/classes"));
        args.addAll(java.util.Arrays.asList("--propertiesjad", "target/trainChinese.jad", "com.quanetia.trainChinese"));
        Headless.main(args.toArray(new String[0]));
        // Waits up to 200 × 50 ms = 10 s for a MIDlet other than the old one that shows a screen.
        // The exited MIDlet may still be current for a moment.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before || screen() == null); i++) Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Starts the MIDlet as a new user and leaves the welcome guide for the main menu (the sample set loads). */
    static void startAsNewUser() throws Exception {
        start();
        await("Guide");
        command("Menu");
        await("trainchinese");
    }

    static Displayable screen() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Null before the first start.
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    /** Waits until the screen shown has this title, and returns it. */
    static Displayable await(String title) throws InterruptedException {
        // Up to 600 × 50 ms = 30 s.
        for (int i = 0; i < 600; i++) {
            Displayable d = screen();
            if (d != null && title.equals(d.getTitle())) return d;
            Thread.sleep(50);
        }
        // Fails with the title actually shown.
        assertEquals(title, screen() == null ? null : screen().getTitle());
        return null;
    }

    /** Chooses the command with this label on the screen shown. */
    static void command(String label) throws Exception {
        Displayable d = screen();
        // Displayable has no public way to reach its commands or listener, so the emulator's
        // declared methods are used.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        String labels = "";
        for (Object c : (Vector) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                // Waits up to 0.5 s for the screen to change. A command that keeps the screen
                // returns after that.
                for (int i = 0; i < 10 && screen() == d; i++) Thread.sleep(50);
                return;
            }
            // Collected only for the failure message.
            labels += " " + ((Command) c).getLabel();
        }
        fail("No command " + label + " on " + d.getTitle() + ", only" + labels);
    }

    /** Chooses the entry with this text in the list shown. */
    static void select(String entry) throws Exception {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                // Goes straight to the MIDlet's commandAction as a list select, and does not wait.
                // Callers await the next screen.
                midlet.getClass().getMethod("commandAction", Command.class, Displayable.class)
                        .invoke(midlet, List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("No entry " + entry + " in " + list.getTitle());
    }

    /** The entries of the list shown. */
    static String[] entries() {
        List list = (List) screen();
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) result[i] = list.getString(i);
        return result;
    }

    /** Waits for an alert and returns its text. */
    static String alert() throws InterruptedException {
        // Waits up to 30 s. With no alert shown by then, the cast below throws.
        for (int i = 0; i < 600 && !(screen() instanceof javax.microedition.lcdui.Alert); i++) Thread.sleep(50);
        return ((javax.microedition.lcdui.Alert) screen()).getString();
    }

    /** The text of the form shown. */
    static String text() {
        StringBuilder s = new StringBuilder();
        Form f = (Form) screen();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            // Only StringItems count. Other items add no text.
            if (item instanceof StringItem) s.append(((StringItem) item).getText());
        }
        return s.toString();
    }

    /** The text lines shown by the card views on the form shown. */
    static String cardText() throws Exception {
        StringBuilder s = new StringBuilder();
        Form f = (Form) screen();
        java.lang.reflect.Field content = CardView.class.getDeclaredField("content");
        content.setAccessible(true);
        for (int i = 0; i < f.size(); i++) {
            for (Object line : (Vector) content.get(f.get(i))) {
                Method text = line.getClass().getDeclaredMethod("getText");
                text.setAccessible(true);
                // Lines without text, such as graphs, are left out.
                if (text.invoke(line) != null) s.append(text.invoke(line)).append('\n');
            }
        }
        return s.toString();
    }

    /** A field of the card view (static where view is null). */
    static Object field(CardView view, String name) throws Exception {
        java.lang.reflect.Field f = CardView.class.getDeclaredField(name);
        f.setAccessible(true);
        // A null view reads a static field.
        return f.get(view);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs this on the phone's event thread, in turn with its paints and key and pointer events. */
    static void onPhone(Action action) throws Exception {
        java.util.concurrent.FutureTask<Object> done = new java.util.concurrent.FutureTask<>(() -> {
            action.run();
            return null;
        });
        // Queued behind pending paints and events. get waits up to 10 s and rethrows the action's
        // exception wrapped in an ExecutionException.
        Display.getDisplay(midlet).callSerially(done);
        done.get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Draws the card view as the phone does, at the size the phone last drew it (else the screen's). */
    static void paint(CardView view) throws Exception {
        onPhone(() -> {
            int w = (Integer) field(view, "actualWidth"), h = (Integer) field(view, "actualHight");
            // A width of 0 means the view was never drawn.
            if (w == 0) {
                w = screen().getWidth();
                h = screen().getHeight();
            }
            // Drawing sets the view's sizes and button places, which tap() reads.
            view.paint(javax.microedition.lcdui.Image.createImage(w, h).getGraphics(), w, h);
        });
    }

    /** Taps the toolbar button with this id where the phone last drew it. */
    static void tap(CardView view, int button) throws Exception {
        onPhone(() -> {
            int width = (Integer) field(null, "buttonWidth"), step = width + (Integer) field(null, "buttonGap");
            Vector ids = (Vector) field(view, "buttons");
            // Buttons are centred in a row. Example: width 240, buttonWidth 40, gap 8 (step 48), 5
            // buttons, index 2: 120 − 120 + 96 + 20 = 116.
            int x = (Integer) field(view, "actualWidth") / 2 - ids.size() * step / 2 + ids.indexOf(button) * step + width / 2;
            // Pressed and released at the same point, in one event-thread turn, as one tap.
            view.pointerPressed(x, width / 2);
            view.pointerReleased(x, width / 2);
        });
    }

    /** Types into the text field with this label, on the form shown. */
    static void type(String label, String text) {
        Form f = (Form) screen();
        for (int i = 0; i < f.size(); i++) {
            if (label.equals(f.get(i).getLabel())) {
                ((javax.microedition.lcdui.TextField) f.get(i)).setString(text);
                return;
            }
        }
        fail("No field " + label);
    }

    /** The choice group with this label, on the form shown. */
    static javax.microedition.lcdui.ChoiceGroup choice(String label) {
        Form f = (Form) screen();
        for (int i = 0; i < f.size(); i++) {
            if (label.equals(f.get(i).getLabel())) return (javax.microedition.lcdui.ChoiceGroup) f.get(i);
        }
        fail("No choice " + label);
        // fail always throws, so this return is never reached.
        return null;
    }

    /** Enters an account in Settings and confirms the change of login; ends on the main menu. */
    static void login(String user, String password) throws Exception {
        select("Settings");
        await("Settings");
        type("E-mail or username from flashcards.example", user);
        type("Password from flashcards.example", password);
        command("Save");
        // The question comes only when the login changes. Yes leads to a second alert with the
        // result, dismissed by OK.
        if (screen() instanceof javax.microedition.lcdui.Alert) {
            command("Yes");
            alert();
            command("OK");
        }
        await("trainchinese");
    }
}
