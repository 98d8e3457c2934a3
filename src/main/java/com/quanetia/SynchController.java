/*
 * Reads a card file sent by a server, or bundled with the application, and applies it to the local
 * card store through a line-driven state machine. readReceivedData owns the loop. It reads each
 * line with readLineFromIS and hands it to the handler for the current synchStage. After a media
 * header line, it reads the binary block that follows. The handlers split lines into tab-separated
 * fields, update generalParam and CardStore, and move synchStage forward or to aborted. All state
 * lives in static fields shared by these methods, so runs must not overlap, and counters are reset
 * at the start of each run.
 */
package com.quanetia;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Every field and method is static; the constructor only records the file name.
 */
class SynchController {

    private static final String FILE_OK = "Cards updated.";
    /**
     * Gauge of the current run, set by readReceivedData from its argument; while it is null,
     * updateProgress does nothing.
     */
    private static Gauge progressBar;
    /**
     * Current parser state. A normal run moves through 1, 2, 3, 4, 6 and 7 and ends at 8. The
     * value 9 means a handler or readMedia gave up, and the loop stops at the next line it reads.
     */
    private static byte synchStage;
    private static final byte synchStageGeneralAndHistory = 1;
    private static final byte synchStageCardTextAndInfo = 2;
    private static final byte synchStageExampleTextAndInfo = 3;
    private static final byte synchStageCardMedia = 4;
    private static final byte synchStageServerDebug = 6;
    private static final byte synchStageServerFeedback = 7;
    private static final byte synchStageFinished = 8;
    private static final byte synchStageAborted = 9;

    /**
     * Media type codes as they appear in the second field of a media header line.
     * mediaTypeFinishedOrNone also tells the main loop that no binary block follows the current
     * line.
     */
    private static final byte mediaTypeFinishedOrNone = 8;
    private static final byte mediaTypeAudioForCard = 0;
    private static final byte mediaTypeChinesePNGForCard = 1;
    private static final byte mediaTypePinyinPNGForCard = 2;
    private static final byte mediaTypeChinesePNGForExample = 4;
    private static final byte mediaTypePinyinPNGForExample = 5;
    /**
     * These are set by processCardMediaString from a header line and consumed by the main loop,
     * which passes them to readMedia. readMedia first resets nextMediaType, so each block is read
     * only once.
     */
    private static byte nextMediaType;
    private static int nextMediaLength;
    private static int nextMediaApplicableID;

    /**
     * Shared receive buffer for one media block. Its length caps any single block, so a header
     * announcing more than 80000 bytes aborts the synch.
     */
    static byte data[] = new byte[80000];
    /**
     * Collects short codes for each problem, such as <9> for a bad general line, plus bracketed
     * traces of media blocks. It is reset at the start of readReceivedData and appended to
     * generalParam.lastSynchResult at the end.
     */
    public static String errorString;
    public static int errorCount;


    // Variables for synching
    private static String filename;
    /**
     * Opened by readCardFile and closed there on both its normal and exception paths.
     */
    private static javax.microedition.io.file.FileConnection fcon;


    /**
     * Bytes consumed since the line loop began: two per character read by readLineFromIS, plus
     * each media block and its four trailing bytes.
     */
    private static int bytesRead;
    /**
     * Value of bytesRead when the example stage ended, so that later bytes count as media in the
     * final message.
     */
    private static int bytesReadByMediaStage;
    /**
     * Items handled in this run. The expected counts come from server lines: cards from the
     * general line, and examples and media added per card line. They decide when a stage hands
     * over; mediaExpected only drives the gauge.
     */
    private static int cardsRead;
    private static int examplesRead;
    private static int cardsExpected;
    private static int examplesExpected;
    private static int mediaRead;
    private static int mediaExpected;
    /**
     * Cards flagged for deletion in this run; a positive count triggers
     * CardStore.deleteMarkedCards after the loop.
     */
    private static int cardsDeleted;
    private static int examplesDeleted;

    /**
     * Result codes returned by readCardFile.
     */
    static final short readCardFileResultDone = 0;
    static final short readCardFileResultFileNotFound = 1;
    static final short readCardFileResultUnknownError = 2;
    

    /**
     * Only stores the name in the static filename field; the static methods work without an
     * instance.
     */
    SynchController(String name) throws java.io.IOException {
        filename = name;
    }

    static void DLog(String input) {
    }

    static void ResetDLog() {
    }

    /**
     * Returns readCardFileResultUnknownError if parsing throws. readCardFileResultFileNotFound is
     * never returned here; a failing open propagates as IOException.
     */
    static short readCardFile(String inputFile, Gauge gauge) throws java.io.IOException {
        filename = inputFile;
        fcon = (FileConnection) Connector.open(filename, Connector.READ);
        DataInputStream is = fcon.openDataInputStream();
        try {
            // Passing true makes readReceivedData discard everything up to the first '!' instead
            // of reading a length header. The message it returns is dropped, so
            // readCardFileResultDone only means that no exception escaped.
            readReceivedData(is, gauge, true);
        } catch (Exception e) {
            fcon.close();
            is.close();
            return readCardFileResultUnknownError;
        }
        fcon.close();
        is.close();
        return readCardFileResultDone;
    }

    /**
     * Loads cards from a resource packaged with the application, looked up through the midlet's
     * class. Any exception while reading, including one caused by a missing resource, yields
     * false.
     */
    static boolean readCardsFromPackage(trainChinese midlet, String path, Gauge gauge) {
        InputStream is = null;
        try {
            is = midlet.getClass().getResourceAsStream(path);
            readReceivedData(new DataInputStream(is), gauge, true);
        } catch (Exception e) {
            
            return false;
        } finally {
            try { if (is != null) is.close(); } catch (IOException e) { }
        }
        return true;
    }

    // Reads until the end of the line (10 or 2560), dropping 13
    // Returns Unicode values in Strings for later parsing
    // It should read over tabs
    private static String readLineFromIS(DataInputStream is, int maxLength) {
        // Characters are read two bytes at a time with readChar. An end of stream before the first
        // character returns an empty string. An end of stream inside a line returns null, which
        // the main loop treats as the end of the run.
        int readChar;
        StringBuffer string = new StringBuffer("");
        // Counts every character read, including the first one and the terminator, so bytesRead
        // grows by twice this value. For "ab" followed by 10, three reads leave charCount at 3 and
        // add 6 bytes.
        int charCount = 1;


        try {
            readChar = is.readChar();
            if (readChar == -1) {
                return "";
            }
        } catch (IOException e) {
            
            return "";
        }

        // Reading also stops once maxLength characters have been read, so an overlong line is
        // split across calls.
        while (readChar != -1 && readChar != 2560 && readChar != 10 && charCount < maxLength) {
            // Carriage returns are dropped, so lines ending in 13 then 10 give the same text as
            // lines ending in 10.
            if (readChar != 13) {
                string.append((char)readChar);
            }
            
            try {
                charCount++;
                readChar = is.readChar();
            } catch (java.io.EOFException eof) {
                return null;
            } catch (java.io.IOException e) {
                return null;
            }
        }
        bytesRead += charCount * 2;
        return string.toString();
    }

    // Reads from index, up to a '\t' or '\u0900' - this will be for parsing the additional data fields
    private static String parseTab(String line, int i) {
        // For "ab\tcd", index 0 gives "ab" and index 3 gives "cd". The separator is consumed but
        // not returned, and the end of the line also ends the field.
        String string = "";
        char auxChar = 0;

        while (auxChar != '\t' && auxChar != (char)2304 && i < line.length()) {
            auxChar = line.charAt(i);
            if (auxChar != '\t' && auxChar != (char)2304) {
                string = string + auxChar;
            }
            i++;
        }
        return string;
    }

    static String synchAirPost(String url, Gauge gauge, Form form) {
        return generalParam.aux;
    }

    /**
     * Consumes characters until a '!' has been read or limit more characters have passed; the '!'
     * itself is consumed. Returns false only when reading throws, and readReceivedData ignores the
     * result.
     */
    static boolean skipUntil(DataInputStream is, char chEnd, int limit) {
        try {
            int c = is.readChar();
            int counter = 0;
            while (c != '!' && c != '!' && counter < limit) {
                c = is.readChar();
                counter++;
            }
        } catch (IOException ioe) {
            return false;
        }
        return true;
    }

    /**
     * An empty label, or a negative max or value, leaves that part of the gauge unchanged. Gauge
     * exceptions are swallowed, so progress display cannot interrupt parsing.
     */
    private static void updateProgress(String label, int maxValue, int value) {
        if (progressBar == null) {
            return;
        }
        try {
            if (!label.equals("")) {
                progressBar.setLabel(label);
            }
            if (maxValue > -1) {
                progressBar.setMaxValue(maxValue);
            }
            if (value > -1) {
                progressBar.setValue(value);
            }
        } catch (Exception e) {
            
        }
        // notifyStateChanged is attempted even when one of the setters above threw.
        try {
            progressBar.notifyStateChanged();
        } catch (Exception e) {
            
        }

    }
  
    /**
     * Splits a line into at most elementLimit fields at '\t' or 2304 characters; unused slots stay
     * null, and the handlers test that to tell line kinds apart. For "a\tb\tc" with limit 4 the
     * result is {"a","b","c",null}. For "a\tb\t" it is {"a","b",null,null}, because the trailing
     * separator already closed the last field. An empty line gives "" in slot 0.
     */
    public static String[] elementsFromString(String str, int elementLimit) {
        String[] result = new String[elementLimit];
        String thisElement = "";
        int pos = 0;
        char readChar = '.';
        for (int i = 0; i < elementLimit; i++) {
            result[i] = null;
        }
        int elementIndex = 0;

        while (pos < str.length() && elementIndex < elementLimit) {
            readChar = str.charAt(pos);
            if (readChar == '\t' || readChar == (char)2304) {
                result[elementIndex] = thisElement;
                elementIndex++;
                thisElement = "";
            } else {
                thisElement = thisElement + readChar;
            }
            pos++;
        }

        // If we didn't have a terminating tab/2304 on the last element, assume a forgotten one
        if (readChar != '\t' && readChar != (char)2304) {
            result[elementIndex] = thisElement;
        }

        return result;
    }

    // ------------------- SynchStageGeneralAndHistory -------------------
    // Returns false if the line could not be parsed
    static boolean processGeneralAndHistoryString(String line) {

        System.out.println("This line is: " + line);
        // Fields 0 to 2 are training settings and field 5 is the number of cards to expect. Fields
        // 7 to 29, 31 to 53 and 55 to 77 hold history triples. Field 79 is only logged, and field
        // 80 is the server's software version.
        String elements[] = elementsFromString(line, 100);

        try {
            // A missing or non-numeric field throws NumberFormatException, which aborts the synch.
            // Each setting is also kept in its server* counterpart.
            generalParam.startTrainingMode
                    = Short.parseShort(elements[0]);
            if (generalParam.startTrainingMode == 0) {
                generalParam.startTrainingMode = 1;
                System.out.println("Server sent us zero for startTrainingMode, so we set it to 1");
            }
            generalParam.serverStartTrainingMode =
                    generalParam.startTrainingMode;
            generalParam.masterTrainingMode = Integer.parseInt(elements[1]);
            generalParam.serverMasterTrainingMode =
                    generalParam.masterTrainingMode;
            generalParam.learnedCondition = Integer.parseInt(elements[2]);
            generalParam.serverLearnedCondition =
                    generalParam.learnedCondition;

            System.out.println("Master: " + generalParam.masterTrainingMode
                    + " Starting with:" + generalParam.startTrainingMode);
            System.out.println("Learning condition: " +
                    generalParam.learnedCondition);

            cardsExpected = Integer.parseInt(elements[5]);

            generalParam.lastSixDays.removeAllElements();
            generalParam.lastSixWeeks.removeAllElements();
            generalParam.lastSixMonths.removeAllElements();

            // A sample set has no history, so every expected card counts as unlearned and the
            // three history vectors stay empty.
            if (generalParam.readingSampleSet) {
                generalParam.numLearned = 0;
                generalParam.numPartiallyLearned = 0;
                generalParam.numUnlearned = cardsExpected;
            } else {

                Snapshot currentSnapshot = null;
                // Day snapshots start five days ago (1000*60*60*24*5 is 432000000 ms, within int
                // range). After six one-day steps the last snapshot is stamped with the current
                // time, and its counts become the current totals.
                long snapshotDate = new Date().getTime() - (1000 * 60 * 60 * 24 * 5);

                // last six days, elements #7 to #29
                for (int j = 0; j < 6; j++) {
                    // Group j uses fields 7+4j to 9+4j, so j=0 reads 7, 8 and 9 and j=5 reads 27,
                    // 28 and 29. Fields 6, 10, 14 and so on are not read.
                    currentSnapshot = new Snapshot(
                            snapshotDate,
                            Integer.parseInt(elements[6 + (j * 4) + 1]),
                            Integer.parseInt(elements[6 + (j * 4) + 2]),
                            Integer.parseInt(elements[6 + (j * 4) + 3]));
                    snapshotDate += (1000 * 60 * 60 * 24);
                    generalParam.lastSixDays.addElement(currentSnapshot);
                }
                // lastSynchDate takes the newest day snapshot's stamp, which is the current time.
                generalParam.lastSynchDate = currentSnapshot.timestamp;
                generalParam.numLearned = currentSnapshot.numberOfFinished;
                generalParam.numPartiallyLearned = currentSnapshot.numberOfPartiallyFinished;
                generalParam.numUnlearned = currentSnapshot.numberOfUnlearned;

                // last 6 weeks, elements #31 to #53
                snapshotDate = new Date().getTime();
                // Moves the start back five weeks in steps of 604800000 ms, so the six weekly
                // snapshots run from 35 days ago up to now.
                for (int dayCounter = 0; dayCounter < 5; dayCounter++) {
                    snapshotDate -= (1000 * 60 * 60 * 24 * 7);
                }
                for (int j = 0; j < 6; j++) {
                    currentSnapshot = new Snapshot(
                            snapshotDate,
                            Integer.parseInt(elements[30 + (j * 4) + 1]),
                            Integer.parseInt(elements[30 + (j * 4) + 2]),
                            Integer.parseInt(elements[30 + (j * 4) + 3]));
                    generalParam.lastSixWeeks.addElement(currentSnapshot);
                    snapshotDate += (1000 * 60 * 60 * 24 * 7);
                }

                // last 6 months, elements #55 to #77
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                // Day 27 minus 155 days (five loops of 31) lands around the 22nd to 25th of the
                // month five before the current one, because any five consecutive months hold 150
                // to 153 days. Setting day 1 then gives the first day of that month.
                cal.set(Calendar.DAY_OF_MONTH, 27);
                snapshotDate = cal.getTime().getTime();
                for (int dayCounter = 0; dayCounter < 5; dayCounter++) {
                    for (int weekdayCounter = 0; weekdayCounter < 31; weekdayCounter++) {
                        snapshotDate -= (1000 * 60 * 60 * 24);
                    }
                }
                cal.setTime(new Date(snapshotDate));
                cal.set(Calendar.DAY_OF_MONTH, 1);
                snapshotDate = cal.getTime().getTime();

                // Month snapshots are spaced 31 days apart from that first day and use fields 55
                // to 77 in groups of four.
                for (int j = 0; j < 6; j++) {
                    currentSnapshot = new Snapshot(
                            snapshotDate,
                            Integer.parseInt(elements[54 + (j * 4) + 1]),
                            Integer.parseInt(elements[54 + (j * 4) + 2]),
                            Integer.parseInt(elements[54 + (j * 4) + 3]));
                    generalParam.lastSixMonths.addElement(currentSnapshot);
                    for (int weekdayCounter = 0; weekdayCounter < 31; weekdayCounter++) {
                        snapshotDate += (1000 * 60 * 60 * 24);
                    }
                }

                // newerVersionAvailable needs a non-empty field 80 that differs both from
                // swVersion and from one fixed version string. latestVersion is taken whenever
                // field 80 is present, even when it is empty.
                generalParam.newerVersionAvailable = // If the version from the server exists, and is not equal to ours
                        (elements[80] != null)
                        && !(elements[80].equals(""))
                        && !(generalParam.swVersion.equals(elements[80]))
                        && (!elements[80].equals("1.02"));
                if (elements[80] != null) {
                    generalParam.latestVersion = elements[80];
                }
            }
            
            System.out.println("Username: " + elements[79]);
            System.out.println("Latest software version on server: \"" + elements[80] + "\"");
            System.out.println("This version: \"" + generalParam.swVersion + "\"");
            // The move to the card stage happens only when every numeric field parsed.
            synchStage = synchStageCardTextAndInfo;

        } catch (NumberFormatException nfe) {
            // Any parse failure records code <9> and aborts; the main loop stops on the next line
            // it reads.
            errorCount++;
            errorString += "<9>";
            synchStage = synchStageAborted;
            return false;
        }
        return true;
    }

    // ------------------- SynchStageCardTextAndInfo -------------------
    static boolean processCardTextAndInfoString(String line) {

        // cardsRead rises only after a card is saved, so this label and range are set while the
        // second card line is handled.
        if (cardsRead == 1) {
            updateProgress("Reading " + cardsExpected + " cards...", cardsExpected, 0);
        }
        // Card lines carry fields 0 to 23, and 25 slots hold all of them.
        String elements[] = elementsFromString(line, 25);

        // A line with too few elements is the first example line
        if (elements[10] == null) {
            // A line with no field 10 cannot be a card, so the stage switches and the same line is
            // handled as an example. A line too short for an example moves on again to media, so
            // one line can fall through two stages.
            synchStage = synchStageExampleTextAndInfo;
            return processExampleTextAndInfoString(line);
        } else {

            // Field 3 is the training id that keys the card in CardStore and links examples and
            // media to it. A non-numeric value here or in later numeric fields is not caught, and
            // ends the whole readReceivedData call with an exception.
            Card auxCard = new Card();
            auxCard.tId = Integer.parseInt(elements[3]);
            if (generalParam.readingSampleSet) {
                auxCard.status = Card.NORMAL_CARD;
            } else {
                auxCard.status = Integer.parseInt(elements[4]);
            }
            Card originalCard;
            if (generalParam.readingSampleSet) { // No cards stored in sample set
                originalCard = null;
            } else {
                // The stored copy, if any, supplies media references and the example list, which
                // the server line does not carry.
                originalCard = CardStore.retrieveCard(auxCard.tId);
            }

            // A delete request only flags the stored card; the card is removed by
            // CardStore.deleteMarkedCards after the loop. Delete lines do not count toward
            // cardsRead.
            if (auxCard.status == Card.SERVER_REQUEST_TO_DELETE) {
                if (originalCard != null) {
                    originalCard.markedForDeletion = true;
                    CardStore.saveCard(originalCard, false);
                    cardsDeleted++;
                    System.out.println("Marked " + cardsDeleted + " cards for deletion!");
                } else {
                    System.out.println("Can't delete this - we don't have it!");
                    // The main loop ignores this false result, so parsing continues with the next
                    // line.
                    return false;
                }
            } else {

                // Server sleep and wake requests are turned into the matching local statuses
                // before the card is saved.
                if (auxCard.status == Card.SERVER_REQUEST_TO_SLEEP) {
                    auxCard.status = Card.SLEEPING_CARD;
                } else if (auxCard.status == Card.SERVER_REQUEST_TO_WAKE_UP) {
                    auxCard.status = Card.WAKED_UP_CARD;

                }

                auxCard.chin = elements[0];
                auxCard.pinyin = elements[1];
                auxCard.transl = elements[2];

                // Fields 6 and 8 give example and audio counts, which raise the totals that later
                // stages compare against.
                int numExamples = Integer.parseInt(elements[6]);
                examplesExpected += numExamples;

                int numAudio = Integer.parseInt(elements[8]);
                mediaExpected += numAudio;

                // Sample-set cards start with zeroed counters and fixed defaults of 29 for tmd and
                // 5 for sleepingDays.
                if (generalParam.readingSampleSet) {
                    // No training history in the sample set
                    auxCard.nTR = 0;
                    auxCard.nTW = 0;
                    auxCard.tTR = 0;
                    auxCard.nCR = 0;
                    auxCard.nCW = 0;
                    auxCard.tCR = 0;
                    auxCard.nAR = 0;
                    auxCard.nAW = 0;
                    auxCard.tAR = 0;
                    auxCard.nDR = 0;
                    auxCard.nDW = 0;
                    auxCard.tDR = 0;
                    auxCard.numPasses = 0;
                    auxCard.tmd = 29;
                    auxCard.sleepingDays = 5;
                } else {
                    // Short.parseShort throws on values outside -32768 to 32767, as well as on
                    // empty fields.
                    auxCard.nTR = Short.parseShort(elements[9]);
                    auxCard.nTW = Short.parseShort(elements[10]);
                    auxCard.tTR = Short.parseShort(elements[11]);
                    auxCard.nCR = Short.parseShort(elements[12]);
                    auxCard.nCW = Short.parseShort(elements[13]);
                    auxCard.tCR = Short.parseShort(elements[14]);
                    auxCard.nAR = Short.parseShort(elements[15]);
                    auxCard.nAW = Short.parseShort(elements[16]);
                    auxCard.tAR = Short.parseShort(elements[17]);
                    auxCard.nDR = Short.parseShort(elements[18]);
                    auxCard.nDW = Short.parseShort(elements[19]);
                    auxCard.tDR = Short.parseShort(elements[20]);
                    auxCard.numPasses = Short.parseShort(elements[21]);
                    auxCard.tmd = Short.parseShort(elements[22]);
                    auxCard.sleepingDays = Short.parseShort(elements[23]);

                    // Copies media references, sizes and the example list from the stored card
                    // into the replacement. readMedia later checks these sizes to skip media that
                    // is already stored.
                    if (originalCard != null) {
                        auxCard.pngChinRsId = originalCard.pngChinRsId;
                        auxCard.pngChinStore = originalCard.pngChinStore;
                        auxCard.pngPinyinRsId = originalCard.pngPinyinRsId;
                        auxCard.pngPinyinStore = originalCard.pngPinyinStore;
                        auxCard.audioRSId = originalCard.audioRSId;
                        auxCard.audioStore = originalCard.audioStore;
                        auxCard.pngChineseSize = originalCard.pngChineseSize;
                        auxCard.pngPinyinSize = originalCard.pngPinyinSize;
                        auxCard.audioSize = originalCard.audioSize;
                        auxCard.listExampleIDs = originalCard.listExampleIDs; // may be built up on the examples
                    }
                }
                CardStore.saveCard(auxCard, false);

                // Always assume that we have media
                mediaExpected += 2;

                // The two extra media per card, added above, only affect the gauge range.
                cardsRead++;

                // The condition needs at least two deletions before the first saved card.
                if (cardsRead == 1 && cardsDeleted > 1) { // Perform a GC, in case we've just deleted all the cards
                    System.gc();
                }
                if (cardsRead > 1) {
                    updateProgress("", -1, cardsRead);
                }
                // Once cardsExpected cards are saved, the next line goes straight to the example
                // handler without the short-line test.
                if (cardsRead >= cardsExpected) {
                    synchStage = synchStageExampleTextAndInfo;
                }
            }
        }

        return true;
    }

    // Examples are linked to their card by the training ID in the first element
    static boolean processExampleTextAndInfoString(String line) {

        // The range is set on the first example line, by which point examplesExpected holds the
        // sum from all card lines.
        if (examplesRead == 0) {
            updateProgress("Reading " + examplesExpected + " examples...", examplesExpected, 0);
        }

        String[] elements = elementsFromString(line, 7);

        // A line with fewer than six fields is a media header. bytesReadByMediaStage marks where
        // media starts before the line is handed on.
        if (elements[5] == null) {
            synchStage = synchStageCardMedia;
            bytesReadByMediaStage = bytesRead;
            return processCardMediaString(line);
        }

        Example auxExample = new Example();
        
        // Field 0 is the card's training id, field 2 the example id, and fields 3 to 5 the texts.
        // A non-numeric id throws out of the handler uncaught.
        int trainingID = Integer.parseInt(elements[0]);
        int exampleID = Integer.parseInt(elements[2]);
        auxExample.exampleId = exampleID;

        auxExample.chin = elements[3];
        auxExample.pinyin = elements[4];
        auxExample.transl = elements[5];

        // Existing media references are carried over, as for cards, so readMedia's size checks can
        // skip stored images.
        Example existingExample = CardStore.retrieveExample(auxExample.exampleId);
        if (existingExample != null) {
            auxExample.pngChinRsId = existingExample.pngChinRsId;
            auxExample.pngChinStore = existingExample.pngChinStore;
            auxExample.pngPinyinRsId = existingExample.pngPinyinRsId;
            auxExample.pngPinyinStore = existingExample.pngPinyinStore;
            auxExample.pngChinSize = existingExample.pngChinSize;
            auxExample.pngPinyinSize = existingExample.pngPinyinSize;
        }
        // When saveExample returns 1, two more media blocks are counted for the gauge.
        if (CardStore.saveExample(auxExample, false) == 1) {
            mediaExpected+= 2;
        }

        // Reading the example back confirms the save. On failure, code <11:id> is recorded, the
        // example is not linked, and it is not counted.
        Example savedExample = CardStore.retrieveExample(auxExample.exampleId);
        if (savedExample == null) {
            System.out.println("<< Serious error: saved example doesn't exist! >>");
            errorCount++;
            errorString += "<11:" + exampleID + ">";
            return false;
        }

        Card auxCard = CardStore.retrieveCard(trainingID);

        // An example whose card is missing is still stored and counted, but not linked.
        if (auxCard != null) {

            // The id is searched with commas on both sides, so 7 does not match 17. For a list
            // ",5,", adding 7 gives ",5,7,", which a later search for ",7," finds.
            String auxExampleID = "," + exampleID + "," ;
            if (auxCard.listExampleIDs.indexOf(auxExampleID) == -1) {
                auxCard.listExampleIDs = auxCard.listExampleIDs + exampleID + ",";
                System.out.println("[[ Adding example \"" + auxExample.transl + "\" to card \"" + auxCard.transl + "\" ]]");
                CardStore.saveCard(auxCard, false);
            } else {
                System.out.println("(no need to add example \"" + auxExample.transl + "\" to card \"" + auxCard.transl + "\" - already present)");
            }
        }
        examplesRead++;
        updateProgress("", -1, examplesRead);
        
        // As with cards, reaching the expected count sends the next line straight to the media
        // handler.
        if (examplesRead >= examplesExpected) {
            synchStage = synchStageCardMedia;
            bytesReadByMediaStage = bytesRead;
        }
        return true;
    }


    /**
     * Parses a media header of id, type and length. An id of 0 ends the media section and moves on
     * to the debug line. Otherwise the values are left in the nextMedia fields, and the main loop
     * reads the binary block right after this line. For "123\t1\t4500", the loop next reads 4500
     * bytes of Chinese PNG for card 123, then four more bytes.
     */
    static boolean processCardMediaString(String line) {
        System.out.println("Reading:");
        System.out.println(line);
        if (mediaRead == 0) {
            // The gauge range gets ten steps beyond mediaExpected.
            updateProgress("Preparing for media...", mediaExpected+10, 0);
        }
        
        try {
            String[] elements = elementsFromString(line, 4);
            if (elements.length < 3) {
                return false;
            }
            // Any parse failure, including on an empty line, returns false, which makes the main
            // loop stop.
            int applicableID = Integer.parseInt(elements[0]); // Could be for example or card
            if (applicableID == 0) {
                synchStage = synchStageServerDebug;
                nextMediaType = mediaTypeFinishedOrNone;
                return true;
            }
            nextMediaType = Byte.parseByte(elements[1]);
            nextMediaLength = Integer.parseInt(elements[2]);
            nextMediaApplicableID = applicableID;
        } catch (Exception ex) {
            System.out.println("Exception reading media line. We should be able to handle this though - the user should synch again!");
            return false;
        }
        return true;
    }

    // Reads one media block followed by four trailing bytes and stores it on its card or example
    static boolean readMedia
            (DataInputStream is, int applicableID, byte mediaType, int mediaLength) {

        // The pending type is cleared first, so a failure below can never cause the same block to
        // be read twice.
        nextMediaType = mediaTypeFinishedOrNone;

        // Each block opens a bracketed trace in errorString; the bracket is closed only at the end
        // of this method.
        errorString += "[" + applicableID + ":" + mediaType + ":" + mediaLength;

        // Media must fit in the shared 80000-byte buffer. A larger or negative length is rejected
        // before any bytes are consumed, which leaves the stream positioned at the media body, so
        // the synch stops there, as it does when the read fails.
        if (mediaLength < 0 || mediaLength > data.length) {
            errorCount++;
            errorString += "<1:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
            synchStage = synchStageAborted;
            return false;
        }

        try {
            // readFully waits until the whole block has arrived; an early end of stream throws
            // EOFException, an IOException, which aborts the run.
            if (mediaLength > 0) {
                is.readFully(data, 0, mediaLength);
            }

            bytesRead += mediaLength;
            // The four bytes after each block are discarded so that the next line starts in the
            // right place; they count toward bytesRead.
            is.readByte();
            is.readByte();
            is.readByte();
            is.readByte();
            bytesRead += 4;
        } catch (IOException ioe) {
            errorCount++;
            errorString += "<1:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
            ioe.printStackTrace();
            synchStage = synchStageAborted;
            return false;
        }

        // An empty block is consumed but stores nothing and does not raise mediaRead.
        if (mediaLength == 0) { // If we have no data, then no need for this to go into the databases
            System.out.println("Skipping!");
            return true;
        }

        Card auxCard = null;
        Example auxExample = null;
        // Card types 0 to 2 and example types 4 and 5 require their owner to exist. An unknown
        // type passes both tests, and the switch stores nothing for it.
        if (mediaType == mediaTypeAudioForCard
                || mediaType == mediaTypeChinesePNGForCard
                || mediaType == mediaTypePinyinPNGForCard) {
            auxCard = CardStore.retrieveCard(applicableID);
            if (auxCard == null) {
                System.out.println("ERROR: Trying to add media to a card that doesn't exist!");
                errorString += "<2:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
                errorCount++;
                return false;
            }
        } else if (mediaType == mediaTypeChinesePNGForExample
                || mediaType == mediaTypePinyinPNGForExample) {
            auxExample = CardStore.retrieveExample(applicableID);
            if (auxExample == null) {
                System.out.println("ERROR: Trying to add media to an example that doesn't exist!");
                errorString += "<3:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
                errorCount++;
                return false;
            }
        }

        int savedInStore = CardStore.NO_STORE;
        int savedAtRecordID = CardStore.NO_RECORD;
        int[] saveResults;
        // Each case stores the block only when the owner's size for that slot is 0, so repeated
        // downloads of the same media are skipped. saveMedia returns a store number and a record
        // id; NO_RECORD records one of the codes <4> to <8> and leaves the owner unchanged.
        switch (mediaType) {
            case mediaTypeAudioForCard:
                if (auxCard.audioSize == 0) {// May have already been saved!
                    mediaRead++;
                    saveResults = CardStore.saveMedia(data, mediaLength);
                    savedInStore = saveResults[0];
                    savedAtRecordID = saveResults[1];
                    if (savedAtRecordID == CardStore.NO_RECORD) {
                        errorCount++;
                        errorString += "<4:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
                        break;
                    }
                    auxCard.audioRSId = savedAtRecordID;
                    auxCard.audioSize = mediaLength;
                    auxCard.audioStore = savedInStore;

                    CardStore.saveCard(auxCard, false);
                }
                break;
            case mediaTypeChinesePNGForCard:
                if (auxCard.pngChineseSize == 0) {// May have already been saved!
                    mediaRead++;
                    saveResults = CardStore.saveMedia(data, mediaLength);
                    savedInStore = saveResults[0];
                    savedAtRecordID = saveResults[1];
                    if (savedAtRecordID == CardStore.NO_RECORD) {
                        errorCount++;
                        errorString += "<5:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
                        break;
                    }
                    auxCard.pngChinRsId = savedAtRecordID;
                    auxCard.pngChineseSize = mediaLength;
                    auxCard.pngChinStore = savedInStore;
                    CardStore.saveCard(auxCard, false);
                }
                break;
            case mediaTypePinyinPNGForCard:
                if (auxCard.pngPinyinSize == 0) {// May have already been saved!
                    mediaRead++;
                    saveResults = CardStore.saveMedia(data, mediaLength);
                    savedInStore = saveResults[0];
                    savedAtRecordID = saveResults[1];
                    if (savedAtRecordID == CardStore.NO_RECORD) {
                        errorCount++;
                        errorString += "<6:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
                        break;
                    }
                    auxCard.pngPinyinRsId = savedAtRecordID;
                    auxCard.pngPinyinSize = mediaLength;
                    auxCard.pngPinyinStore = savedInStore;
                    CardStore.saveCard(auxCard, false);
                }
                break;
            case mediaTypeChinesePNGForExample:
                if (auxExample.pngChinSize == 0) {
                    mediaRead++;
                    saveResults = CardStore.saveMedia(data, mediaLength);
                    savedInStore = saveResults[0];
                    savedAtRecordID = saveResults[1];
                    if (savedAtRecordID == CardStore.NO_RECORD) {
                        errorCount++;
                        errorString += "<7:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
                        break;
                    }
                    auxExample.pngChinRsId = savedAtRecordID;
                    auxExample.pngChinSize = mediaLength;
                    auxExample.pngChinStore = savedInStore;
                    CardStore.saveExample(auxExample, false);
                }
                break;
            case mediaTypePinyinPNGForExample:
                if (auxExample.pngPinyinSize == 0) {
                    mediaRead++;
                    saveResults = CardStore.saveMedia(data, mediaLength);
                    savedInStore = saveResults[0];
                    savedAtRecordID = saveResults[1];
                    if (savedAtRecordID == CardStore.NO_RECORD) {
                        errorCount++;
                        errorString += "<8:" + applicableID + ":" + mediaType + ":" + mediaLength+ ">";
                        break;
                    }
                    auxExample.pngPinyinRsId = savedAtRecordID;
                    auxExample.pngPinyinSize = mediaLength;
                    auxExample.pngPinyinStore = savedInStore;
                    CardStore.saveExample(auxExample, false);
                }
                break;
        }

        // When more media arrives than expected, the gauge value is left alone so it stays within
        // its maximum.
        if (mediaRead <= mediaExpected) {
            updateProgress("Processed " + mediaRead + " media...", -1, mediaRead);
        } else { // We've been sent more ... so don't display a figure!
            updateProgress("Processed " + mediaRead + " media...", -1, -1);        }
        System.out.println("Read " + mediaRead + " audio/PNG data...");

        errorString += "]";

        return true;
    }

    // Processes the received card file and returns the message to show to the user
    static String readReceivedData(DataInputStream is, Gauge gauge, boolean skipUntilMarker) {

        errorString = "";
        errorCount = 0;
        int expectedLength = 0;

        // A pending reset wipes the user's store before anything is read and records
        // <!ResetStore!>. The flag is cleared so the reset happens only once.
        if (generalParam.needToResetStore) {
            String res = CardStore.resetUser(true, true);
            System.out.println(res);
            generalParam.needToResetStore = false;
            generalParam.numberOfSynchs = 0;
            CardStore.refreshMediaStores();
            errorString += "<!ResetStore!>";
        }

        progressBar = gauge;

        // With skipUntilMarker, everything up to the first '!' is discarded and expectedLength
        // stays 0. Otherwise the text before the '!' must be a decimal byte count.
        if (skipUntilMarker) {
            skipUntil(is, '!', 40);
        } else {
            // Read the expected length from the output
                String len = "";
                StringBuffer len_ = new StringBuffer("");
                
                int pos = 0;
                // accountError stays true only if the characters compared at positions 0 to 3
                // match a fixed sequence; later positions keep its value. When the count fails to
                // parse, it picks the login message over the generic one. A stream that ends
                // before its first character also gives the login message.
                boolean accountError = true;
                try {
                    int c = is.readChar();
                    while (c != '!' && c != '!' && pos < 20) {
                        if (c != 13) {
                            len_.append((char)c);
                        }
                        c = is.readChar();
                        System.out.println(pos+":"+c);

                        // The account error is indicated by a specific sequence of characters
                        accountError = accountError &&
                                (pos > 3
                                || (pos == 0 && c == 17231) // incorrect login marker
                                || (pos == 1 && c == 21838)
                                || (pos == 2 && c == 21599)
                                || (pos == 3 && c == 17746));
                        pos++;
                    }

                    len = len_.toString();
                    // A header of "52340!" sets expectedLength to 52340. The '!' is consumed, and
                    // the line loop starts right after it.
                    expectedLength = Integer.parseInt(len);
                    System.out.print("Expecting " + expectedLength + " bytes...");
                    updateProgress("Downloading " + expectedLength + " bytes...", -1, -1);
                } catch (Exception eofE) {
                    if (accountError) {
                        return "Your login was incorrect. Register for free at trainchinese.com! Don't forget to verify your account using a link in the e-mail we send you after registration. If you don't want to register now, you can enter the word 'test' for both username and password, and download a test set of flashcards. Register when you're ready!";
                    }
                    return "There was an error reading the flashcard file. You may have a connection problem, or we may have a technical issue at trainchinese.com. Please try again later!";
                }
        }

        // Build the cache structures from the contents of the stores
        updateProgress("Processing...", -1, -1);
        // The caches are built before any content line is applied; if that fails, nothing more is
        // read from the stream.
        if (!CardStore.buildCardCache()) {
            return "The update did not finish, because of an error on your phone. You may need to try resetting your cards. You can find this option on the 'Update cards' menu.";
        }
        CardStore.checkDates(false);

        // The stage and counters are reset after the header, so byte counts start at the first
        // content line.
        synchStage = synchStageGeneralAndHistory;
        bytesRead = 0;
        cardsRead = 0;
        examplesRead = 0;
        mediaRead = 0;
        cardsDeleted = 0;
        examplesDeleted = 0;
        cardsExpected = 0;
        examplesExpected = 0;
        mediaExpected = 0;

        String line = "";
        String serverFeedback = "";
        generalParam.newerVersionAvailable = false;

        boolean abort = false;

        nextMediaType = mediaTypeFinishedOrNone;
        nextMediaLength = 0;

        bytesReadByMediaStage = 0;
        // Each pass reads one line and hands it to the current stage; if that line was a media
        // header, the pass then reads its binary block. A null line, an aborted stage, a failed
        // media header or the feedback line ends the loop.
        while (!abort) {
            line = readLineFromIS(is, 2000);

            if (line == null) {
                abort = true;
            } else {

            // Only the media handler's result is used here; the other handlers signal failure
            // through synchStage.
            switch (synchStage) {
                case synchStageAborted:
                    abort = true;
                    break;
                case synchStageGeneralAndHistory:
                    processGeneralAndHistoryString(line);
                    break;
                case synchStageCardTextAndInfo:
                    processCardTextAndInfoString(line);
                    break;
                case synchStageExampleTextAndInfo:
                    processExampleTextAndInfoString(line);
                    break;
                case synchStageCardMedia:
                    abort = !processCardMediaString(line);
                    break;
                // The line after the media terminator is only logged. The line after that is the
                // server's feedback, which is returned to the user on success.
                case synchStageServerDebug:
                    System.out.println("<Debug line: \"" + line + "\">");
                    synchStage = synchStageServerFeedback;
                    updateProgress("Getting feedback...", -1, -1);
                    break;
                case synchStageServerFeedback:
                    serverFeedback = serverFeedback + line;
                    updateProgress("Finishing...", -1, -1);
                    abort = true;
                    synchStage = synchStageFinished;
                    break;
                case synchStageFinished:
                    abort = true;
                    break;
            }
            }
            if (abort) {
                break;
            }

            // This must follow the dispatch, because the binary block sits right after its header
            // line in the stream.
            if (nextMediaType != mediaTypeFinishedOrNone) {
                readMedia(is, nextMediaApplicableID, nextMediaType, nextMediaLength);
            }
        }
        // A stream that ends while waiting for feedback still counts as finished.
        if (synchStage == synchStageServerFeedback) {
            synchStage = synchStageFinished;
        }
        if (synchStage == synchStageFinished) {
            // Records either the media store count or the stage where the run stopped, followed by
            // the error count and codes.
            generalParam.lastSynchResult = "finishedNormallyWith" + generalParam.numberOfMediaRecordStores + "Stores";
        } else {
            generalParam.lastSynchResult = "abortedOnStage" + synchStage;
        }
        generalParam.lastSynchResult += "&errorString=(" + errorCount + ")" + errorString;


        System.out.println("&errorString=(" + errorCount + ")" + errorString);
        // Delete all of the cards that are marked for deletion

        updateProgress("Deleting " + cardsDeleted + " cards...", 100, 80);
        // Deletion and commits run whether the loop finished or aborted, so cards and media
        // received so far are kept.
        if (cardsDeleted > 0) CardStore.deleteMarkedCards();

        updateProgress("Saving changes...", 100, 90);
        CardStore.checkDates(true);
        CardStore.commitCardCache();
        CardStore.commitExampleCache();

        updateProgress("Updating user info...", -1, 99);
        System.out.println("------------------- Synch complete! Result: " + generalParam.lastSynchResult + " -------------------");

        System.out.println("There are now in total " + CardStore.cardCache.size() + " cards and " + CardStore.exampleCache.size() + " examples.");
        generalParam.numberOfSynchs++;

        generalParam.saveParam();

        System.out.println(serverFeedback);

        // Media progress is measured from where the media stage began. With expectedLength 100000
        // and media starting at byte 20000, 50000 media bytes exceed half of 80000 and give the
        // "more than half" message.
        int expectedMediaBytes = expectedLength - bytesReadByMediaStage;
        int readMediaBytes = bytesRead - bytesReadByMediaStage;
        System.out.println("Read " + bytesRead + " bytes out of an expected " + expectedLength + ".");
        System.out.println("Read " + readMediaBytes + " bytes of multimedia out of an expected " + expectedMediaBytes + ".");
        // Only a finished run returns the server's feedback; any other end returns one of two
        // retry messages.
        if (synchStage == synchStageFinished) {
            return serverFeedback;
        } else if (readMediaBytes > (expectedMediaBytes / 2)) {
            return "The update did not finish, due to a connection error or a network download limit. However, more than half the data was processed, so please update once more and you should get all the flashcards!";
            } else {
            return "The update did not finish, due to a connection error or a network download limit. Please update cards again to get missing flashcards. We noted that less than half the data was processed - if this is a network limitation please consider reducing the number of flashcards you train with!";
        }
    }
}
