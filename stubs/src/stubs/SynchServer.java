/*
 * STAND-IN for the flashcard web server (www.flashcards.example/v1/synch/synchJavaPhone.php),
 * which can't be had here. A small working replacement on the JDK's HTTP server, on loopback only.
 * It reads the card report that the phone POSTs, keeps each account's cards, statuses, counters,
 * settings and synch history in memory while it runs, and answers with the stream that
 * SynchController.readReceivedData reads. Its accounts, card list and media are in stubs/data.
 *
 *   java -cp target/test-classes stubs.SynchServer PORT                 serve on 127.0.0.1:PORT
 *   java -cp target/test-classes stubs.SynchServer --write-sample FILE  write the packaged sample set
 *
 * -Dlatest.version=X announces X as the latest app version (by default the phone's own version).
 * -Dstubs.data=DIR reads the data from DIR instead of stubs/data.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SynchServer {

    static final long DAY = 86400000L;
    /** The counters in the order of a card line's fields 9 to 20. */
    static final String[] COUNTERS = {"nTR", "nTW", "tTR", "nCR", "nCW", "tCR", "nAR", "nAW", "tAR", "nDR", "nDW", "tDR"};
    static final int TRAINING = 0, WOKEN = 1, ASLEEP = 16, LEARNED = 18, REMOVED = 19, WAKE_UP = 20, DELETE = 29;

    static class Word {
        int id;
        String chin, pinyin, transl;
        List<String[]> examples = new ArrayList<>(); // id, Chinese, pinyin, English
    }

    static class CardState {
        Word word;
        int stat = TRAINING, passes;
        short tmd;
        long wakeAt;
        Map<String, Integer> counters = new HashMap<>();
    }

    static class Account {
        int startMode = 1, masterMode = 29, condition = 1;
        Map<Integer, CardState> cards = new LinkedHashMap<>();
        List<long[]> history = new ArrayList<>(); // time, learned, partly learned, unlearned
    }

    final File dataDir;
    final Map<String, String> passwords = new HashMap<>();
    final Map<Integer, Word> words = new LinkedHashMap<>();
    final Map<String, Account> accounts = new HashMap<>();

    public SynchServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(new File(dataDir, "accounts.txt").toPath())) {
            String[] f = line.split("\t");
            if (f.length == 2) passwords.put(f[0], f[1]);
        }
        for (String line : Files.readAllLines(new File(dataDir, "cards.txt").toPath())) {
            String[] f = line.split("\t");
            if (f[0].equals("C")) {
                Word w = new Word();
                w.id = Integer.parseInt(f[1]);
                w.chin = f[2];
                w.pinyin = f[3];
                w.transl = f[4];
                words.put(w.id, w);
            } else if (f[0].equals("E")) {
                words.get(Integer.parseInt(f[1])).examples.add(new String[] {f[2], f[3], f[4], f[5]});
            }
        }
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port); returns the server. */
    public HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/v1/synch/synchJavaPhone.php", exchange -> {
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                reply = synch(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        http.start();
        return http;
    }

    static Map<String, String> parse(String report) {
        Map<String, String> p = new HashMap<>();
        for (String pair : report.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return p;
    }

    static int num(Map<String, String> p, String key, int otherwise) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v.trim());
    }

    /** Answers one report: the login error, or the cards for this account. */
    synchronized byte[] synch(Map<String, String> p) throws IOException {
        String user = URLDecoder.decode(p.getOrDefault("uname", ""), StandardCharsets.UTF_8);
        if (!URLDecoder.decode(p.getOrDefault("pw", ""), StandardCharsets.UTF_8).equals(passwords.get(user))) {
            return p.getOrDefault("xyz", "").getBytes(StandardCharsets.ISO_8859_1);
        }
        Account account = accounts.computeIfAbsent(user, u -> new Account());
        String version = p.getOrDefault("tcSwVersion", "");
        if (version.indexOf(';') > -1) version = version.substring(0, version.indexOf(';'));
        return reply(account, user, p, System.getProperty("latest.version", version));
    }

    byte[] reply(Account a, String user, Map<String, String> p, String latestVersion) throws IOException {
        long now = System.currentTimeMillis();
        a.masterMode = num(p, "masterTrainingMode", a.masterMode);
        a.startMode = num(p, "startTrainingMode", a.startMode);
        a.condition = num(p, "learningCondition", a.condition);

        // What the phone holds: the index of each card in the report
        Map<Integer, Integer> onPhone = new HashMap<>();
        List<Word> deletions = new ArrayList<>();
        for (int i = 0; i < num(p, "numTrainId", 0); i++) {
            int tId = num(p, "tId" + i, 0);
            onPhone.put(tId, i);
            CardState c = a.cards.get(tId);
            if (c == null) {
                Word w = words.get(tId);
                if (w == null) continue;
                c = new CardState();
                c.word = w;
                a.cards.put(tId, c);
            }
            for (String counter : COUNTERS) c.counters.put(counter, num(p, counter + i, 0));
            c.tmd = (short) num(p, "tmd" + i, a.masterMode);
            c.stat = num(p, "stat" + i, TRAINING);
            if (c.stat == ASLEEP) {
                c.wakeAt = now + sleepingDays(c) * DAY;
                c.passes++;
            }
            if (c.stat == ASLEEP || c.stat == LEARNED || c.stat == REMOVED) deletions.add(c.word);
        }
        // Sleeping cards whose days have passed come back, to be trained anew
        for (CardState c : a.cards.values()) {
            if (c.stat == ASLEEP && c.wakeAt <= now && !onPhone.containsKey(c.word.id)) {
                c.stat = WAKE_UP;
                c.counters.clear();
            }
        }
        // New cards fill the training set up to the number the phone asks for
        int inTraining = 0;
        for (CardState c : a.cards.values()) if (isTraining(c)) inTraining++;
        for (Word w : words.values()) {
            if (inTraining >= num(p, "numDesiredActive", 20)) break;
            if (a.cards.containsKey(w.id)) continue;
            CardState c = new CardState();
            c.word = w;
            c.tmd = (short) a.masterMode;
            a.cards.put(w.id, c);
            inTraining++;
        }

        // The counts recorded at this synch go into the history
        long[] record = {now, 0, 0, 0};
        for (CardState c : a.cards.values()) {
            if (c.stat == LEARNED) record[1]++;
            else if (c.stat == ASLEEP || (isTraining(c) && c.passes > 0)) record[2]++;
            else if (isTraining(c)) record[3]++;
        }
        a.history.add(record);

        ByteArrayOutputStream cardLines = new ByteArrayOutputStream();
        ByteArrayOutputStream exampleLines = new ByteArrayOutputStream();
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        for (Word w : deletions) line(cardLines, cardLine(w, DELETE, 0, 0, new CardState()));
        int sent = 0, added = 0, woken = 0;
        for (CardState c : a.cards.values()) {
            if (!isTraining(c)) continue;
            Integer i = onPhone.get(c.word.id);
            if (i == null) added++;
            if (c.stat == WAKE_UP) woken++;
            String has = i == null ? "," : p.getOrDefault("exList" + i, ",");
            int examples = 0;
            for (String[] e : c.word.examples) {
                if (has.contains("," + e[0] + ",")) continue;
                line(exampleLines, c.word.id + "\t0\t" + e[0] + "\t" + e[1] + "\t" + e[2] + "\t" + e[3]);
                media(media, Integer.parseInt(e[0]), 4, "example-" + e[0] + "-zh.png");
                media(media, Integer.parseInt(e[0]), 5, "example-" + e[0] + "-py.png");
                examples++;
            }
            int audio = 0;
            if (num(p, "cPz" + i, 0) == 0) media(media, c.word.id, 1, "card-" + c.word.id + "-zh.png");
            if (num(p, "pPz" + i, 0) == 0) media(media, c.word.id, 2, "card-" + c.word.id + "-py.png");
            if (num(p, "aZi" + i, 0) == 0 && media(media, c.word.id, 0, "card-" + c.word.id + ".wav")) audio = 1;
            line(cardLines, cardLine(c.word, c.stat, examples, audio, c));
            if (c.stat == WAKE_UP) c.stat = WOKEN;
            sent++;
        }

        String[] general = new String[81];
        java.util.Arrays.fill(general, "0");
        general[0] = "" + a.startMode;
        general[1] = "" + a.masterMode;
        general[2] = "" + a.condition;
        general[5] = "" + sent;
        for (int j = 0; j < 6; j++) {
            snapshot(general, 6 + 4 * j, a.history, Calendar.DAY_OF_YEAR, j - 5);
            snapshot(general, 30 + 4 * j, a.history, Calendar.WEEK_OF_YEAR, j - 5);
            snapshot(general, 54 + 4 * j, a.history, Calendar.MONTH, j - 5);
        }
        general[79] = user;
        general[80] = latestVersion;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        line(body, String.join("\t", general));
        cardLines.writeTo(body);
        exampleLines.writeTo(body);
        media.writeTo(body);
        line(body, "0");
        line(body, "account " + user + ", synch " + a.history.size() + ", " + a.cards.size() + " cards known");
        line(body, "Cards updated: " + added + " new, " + deletions.size() + " removed from the phone, " + woken
                + " woken up. You have " + sent + " cards in training.");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write((body.size() + "!").getBytes(StandardCharsets.UTF_16BE));
        body.writeTo(reply);
        return reply.toByteArray();
    }

    static boolean isTraining(CardState c) {
        return c.stat == TRAINING || c.stat == WOKEN || c.stat == WAKE_UP;
    }

    /** A card learned for the first time sleeps a few days; once woken, the next pass is its last. */
    static int sleepingDays(CardState c) {
        return c.passes == 0 ? 3 : 0;
    }

    static String cardLine(Word w, int status, int examples, int audio, CardState c) {
        StringBuilder s = new StringBuilder(w.chin + "\t" + w.pinyin + "\t" + w.transl + "\t" + w.id + "\t" + status
                + "\t0\t" + examples + "\t0\t" + audio);
        for (String counter : COUNTERS) s.append('\t').append(c.counters.getOrDefault(counter, 0));
        return s.append('\t').append(c.passes).append('\t').append(c.tmd).append('\t').append(sleepingDays(c)).append("\t0").toString();
    }

    /** Fills fields at+1..at+3 with the counts of the last synch in the period offset periods from now. */
    static void snapshot(String[] general, int at, List<long[]> history, int period, int offset) {
        Calendar wanted = Calendar.getInstance();
        wanted.add(period == Calendar.DAY_OF_YEAR ? Calendar.DATE : period, offset);
        for (long[] record : history) {
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(record[0]);
            if (when.get(Calendar.YEAR) == wanted.get(Calendar.YEAR) && when.get(period) == wanted.get(period)) {
                for (int k = 1; k <= 3; k++) general[at + k] = "" + record[k];
            }
        }
    }

    static void line(ByteArrayOutputStream out, String text) {
        out.writeBytes((text + "\n").getBytes(StandardCharsets.UTF_16BE));
    }

    /** Writes one media block (header line, bytes, four more bytes) if the file exists. */
    boolean media(ByteArrayOutputStream out, int id, int type, String name) throws IOException {
        File f = new File(new File(dataDir, "media"), name);
        if (!f.exists()) return false;
        byte[] bytes = Files.readAllBytes(f.toPath());
        line(out, id + "\t" + type + "\t" + bytes.length);
        out.writeBytes(bytes);
        out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_16BE));
        return true;
    }

    public static void main(String[] args) throws IOException {
        SynchServer server = new SynchServer(new File(System.getProperty("stubs.data", "stubs/data")));
        if (args.length == 2 && args[0].equals("--write-sample")) {
            // The packaged sample set: the first three cards, as a new phone receives them
            Map<String, String> p = new HashMap<>();
            p.put("numDesiredActive", "3");
            try (FileOutputStream out = new FileOutputStream(args[1])) {
                out.write(server.reply(new Account(), "sample", p, ""));
            }
            return;
        }
        HttpServer http = server.start(Integer.parseInt(args[0]));
        System.out.println("Server stand-in on 127.0.0.1:" + http.getAddress().getPort());
    }
}
