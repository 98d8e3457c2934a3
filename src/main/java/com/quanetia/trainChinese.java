/*
 * Runs a Chinese flashcard trainer on a MIDP phone: it builds every menu, form and alert, sends
 * user commands to card training, settings, statistics, help and card synchronisation, and saves
 * settings through the static generalParam fields. startApp runs startMIDlet once, and checkState
 * loads the saved parameters before handing the display to SplashScreen; getNextScreenAfterSplash
 * then picks the first screen from the saved state. Most screens are built lazily by getX methods
 * and cached in fields. commandAction tells screens apart by comparing the incoming Displayable
 * with those fields, so any screen that is rebuilt must be stored back in its field before it is
 * shown. Screen changes made here go through switchDisplayable, and wireless and USB synchs run on
 * their own threads; synchFinishedNotification sets synchMode to SYNCH_FINISHED and shows the
 * result form.
 */
package com.quanetia;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

/**
 * This is the main Midlet class. What's behind trainChinese, the
 *  mobile Chinese flashcard program
 */

public class trainChinese extends MIDlet implements CommandListener {

    /**
     * Set by pauseApp so that the next startApp call resumes instead of running initialize and
     * startMIDlet again.
     */
    private boolean midletPaused = false;

    /**
     * getSynchResult only builds this form while the field is null, so synchFinishedNotification
     * clears it first; otherwise the text from an earlier synch would be shown again.
     */
    private Form synchResult;
    private Form instructForPC;
    private Form informWillReadFile;
    private Form informSynchProgress;
    private Form otheSynchronization;
    private Form statistData;
    private Form showExamples;
    private Form settingsForm;
    private Form formShowCard;
    private Form helpSectionForm;
    /**
     * The single card display item used for training and for list viewing, shared by formShowCard
     * and the card-related alerts. switchDisplayable stops its painter on every screen change, and
     * getCardView and getFormShowCard close its examples view when they are reused.
     */
    CardView cardView;
    private CardView statsDisplay;
    private AllStatistics allStatistics;
    /**
     * The synch modes take the consecutive values 0 to 4 and are stored in synchMode. The progress
     * form's Continue command reads synchMode to decide between going to the menu, cancelling a
     * USB synch, or asking the user to wait.
     */
    static final int SYNCH_BLUETOOTH = 0;
    static final int SYNCH_WIRELESS = SYNCH_BLUETOOTH+1;
    static final int SYNCH_CARD = SYNCH_WIRELESS+1;
    static final int SYNCH_USB = SYNCH_CARD+1;
    static final int SYNCH_OTHER = SYNCH_USB+1;
    /**
     * Kept apart from the 0 to 4 mode values. synchFinishedNotification sets it, which lets
     * Continue on the progress form return to the main menu.
     */
    static final int SYNCH_FINISHED = 99;


    /**
     * These values record which screen opened the help form. When the help form's Menu command
     * arrives, commandAction switches on helpCaller to decide where to go and what setup to run.
     */
    static final int helpCalledFromHelpMenu=0;
    static final int helpCalledFromNewUser=1;
    static final int helpCalledFromUpdateMenu=2;
    static final int helpCalledFromUpdatedApp=3;
    /**
     * getHelpSectionForm writes this before it builds the section view, and getHelpSectionView
     * reads it while building, so text that depends on the caller sees the new value.
     */
    int helpCaller = helpCalledFromHelpMenu;

    /**
     * Static flag that checkState sets when the saved state is stateUpdated. It adds a notice to
     * the update welcome page and makes leaving that page call CardStore.resetUser.
     */
    static boolean needToResetStoreForUpdate = false;
    /**
     * -1 matches none of the SYNCH_ constants, so before any synch is chosen the progress form's
     * Continue command falls into the "please wait" branch.
     */
    int synchMode = -1;
    USBSynch usbSynch = null;
    /**
     * Bluetooth device details used by alreadyFavedBT to build a favourite's key string. This
     * class only reads them.
     */
    public static String deviceAddressBT="";
    public static String deviceNameBT="";

    /**
     * Card IDs, in the same order as the rows of listOfAllWords, so a selected row h opens card
     * idList[h]. getListOfAllWords stops adding rows at the first bad entry and never skips one,
     * so every shown row keeps its matching index.
     */
    int[] idList;
    int sessionNumRight = 0;
    int sessionNumWrong = 0;
    int previousCardStatus = 0;

    private Gauge gauge;

    private ProgressThread progressThread;
    private Form wrongVersionForm = null;
    /**
     * Created when the field is declared because getWrongVersionForm attaches it without a getter.
     * commandAction checks for it before it leaves the wrong-version form.
     */
    private Command closeWrongVersionForm = new Command("Dismiss", Command.OK, 0);
    private Alert alertNewUser = null;
    private Alert alertDidYouHearIt = null;
    private Alert alertAddFav;
    private List mainMenu;
    private Alert alertNotEnoughCards;
    private Alert alertLearnedIt;
    private Alert alertHasAccount;
    private Alert alertGetStarted;
    private Alert newVersionAlertOrNull;
    private CardView cdTrainingCard;
    private List helpIndex;
    private List selectSynchMethod;
    private Form firstRunUserPasswordForm;
    private TextField uname;
    private TextField pw;
    private Alert noUnamePw;
    private StringItem stringHelpSynch;
    private StringItem stringResultMsg;
    private List selectRootDir;
    private Alert fileNotWritten;
    private StringItem stringItem5;
    private StringItem stringInstructForPC;
    private StringItem informSynch;
    private Gauge gaugeM;
    private StringItem stringOtherSynch;
    private List listOfAllWords;
    private Spacer spacer1;
    private ChoiceGroup cardsAmount;
    private ChoiceGroup minActiveChoice;
    private ChoiceGroup lcChoice;
    private Gauge voiceLevel;
    private ChoiceGroup startMode;
    private ChoiceGroup masterMode;
    private TextField unameTS;
    private TextField pwTS;
    private Alert alertSetAsLearned;
    private Alert alertDeleteCard;
    private Alert alertSureToResetCards;
    private CardView cdExample;
    private List doBluetoothSearch;
    private Command cmdFavNo;
    private Command cmdFavYes;
    private Command exitMidletComand;
    private Command backCommand1;
    private Command sendReport;
    private Command cmdRemoveFav;
    private Command exitToMain;
    private Command itemCommand;
    private Command okToSettings;
    private Command okToSelSynchMethod;
    private Command okSelectRoot;
    private Command continue1;
    /**
     * Shared command instances. Every confirmation alert from getConfirmAlert carries the same
     * yesCommand and noCommand, so commandAction works out which question was answered from the
     * Displayable, not from the command.
     */
    private Command okCommand = new Command("Select", Command.ITEM, 0);
    private Command cancelCommand = new Command("Cancel", Command.BACK, 0);
    private Command yesCommand = new Command("Yes", Command.ITEM, 0);
    private Command noCommand = new Command("No", Command.BACK, 0);;
    private Command backToList;
    private Command setAccess;
    private Command setAsLeraned;
    private Command exitCommand;
    private Command selectCommandBT;
    private Command backCommandBT;
    private Command saveSettingsCommand;
    private Command backCommand;
    private Font largeFont;
    private Font smallFont;
    private Ticker isntuctionrSelectRoot;
    private Ticker sleepingStartWithStars;
    private Image favIcon;
    /**
     * Values 0 to 4 match the row order of helpIndex (Welcome, Getting cards, Training,
     * Troubleshooting, Get more online), so a selected index can be passed straight to
     * getHelpSectionForm.
     */
    private static final int helpSectionWelcome = 0;
    private static final int helpSectionGettingCards = 1;
    private static final int helpSectionTraining = 2;
    private static final int helpSectionTroubleshooting = 3;
    private static final int helpSectionMore = 4;
    /**
     * Has no row in helpIndex. It is reached only through getNextScreenAfterSplash after an
     * update.
     */
    private static final int helpSectionWelcomeUpdate = 5;
    /**
     * Filled by chkUSBSynch with up to eight file-system root names, with unused slots set to "".
     * getSelectRootDir shows only the first six.
     */
    String[] root = new String[8];


    /**
     * Initializes the application. It is called only once when the MIDlet is started. The method is called before the <code>startMIDlet</code> method.
     */
    private void initialize() {
    }

    /**
     * Loads the JSR-82 LocalDevice class by name to test whether the phone offers Java Bluetooth,
     * and stores the answer in generalParam.actualBluetoothSupport. A true result also builds
     * wrongVersionForm, which callers then read straight from the field.
     */
    private boolean isWrongVersion() {
        // The flag is cleared first so that a failed class lookup leaves it false even if an
        // earlier run set it.
        generalParam.actualBluetoothSupport = false;
        try{
          // Class.forName throws when the class is absent. The empty catch below takes that as "no
          // Bluetooth", so the flag stays false.
          Class.forName("javax.bluetooth.LocalDevice");
          generalParam.actualBluetoothSupport = true;
        }catch(Exception ex){
        }
        if (generalParam.actualBluetoothSupport) {
            System.out.println("Bluetooth actually supported!");
            // Let the user know:
            getWrongVersionForm("This phone supports Bluetooth for Java (JSR-82)," +
                    " but the version installed is for phones without it." +
                    " Please install again and choose a phone model with Bluetooth capabilties - you can" +
                    " then get flashcards relayed to your phone from a PC with an internet connection.");
        // Returns true only when Bluetooth is present. Because getWrongVersionForm builds the form
        // only once, later calls keep the first message.
        return true;
        }
        return false;

    }

    /**
     * Performs an action assigned to the Midlet start point.
     */
    public void startMIDlet() {
        // The version string comes from the MIDlet-Version attribute. The update welcome help page
        // shows it.
        generalParam.swVersion = getAppProperty("MIDlet-Version");


        // Set before checkState, because the screens that follow from it create CardView instances
        // that may use this static reference.
        CardView.midlet = this;

        DebugWindow.init(this, Display.ALERT);
        checkState();
    }

    /**
     * Performs an action assigned to Midlet resume point.
     */
    public void resumeMIDlet() {
    }

    /**
     * Switches a current displayable in a display. The <code>display</code> instance is taken from <code>getDisplay</code> method. This method is used by all forms of the Midlet to switch the current screen.
     * @param alert the Alert which is temporarily set to the display; if <code>null</code>, then <code>nextDisplayable</code> is set immediately
     * @param nextDisplayable the Displayable to be set
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        // A garbage collection is requested on every screen change, and the card painter is
        // stopped before the switch. This also happens when the next screen is the card form,
        // which may start the painter again itself.
        System.gc();
        if (cardView != null && cardView.painter != null) {
          cardView.painter.stop();
        }
        Display display = getDisplay();
        // With an alert, Display shows the alert first and moves on to nextDisplayable when it is
        // dismissed. Without one, the target is shown at once.
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }


    /**
     * Inserts one row per saved favourite synch at the top of selectSynchMethod, so favourite i
     * sits at row i. The cmdRemoveFav branch of commandAction relies on that order. For example,
     * "synch|type=BT|name=Desk|address=…" becomes the row "Desk(Bluetooth)".
     */
    public void updateFavMenu() {
        // The icon is loaded once. If loading fails, favIcon stays null and the rows are inserted
        // without an image.
        if (favIcon == null) try {
                favIcon = Image.createImage("/fav.png");
            } catch (IOException ioe){}
        for (int i = 0; i < generalParam.favouriteSynchs.size(); i++) {
            String code = (String) generalParam.favouriteSynchs.elementAt(i);
            String type = generalParam.getParameterFromString(code, "name");
            String method = generalParam.getParameterFromString(code, "type");
            // The type comparison ignores case, so "bt" is also shown as Bluetooth. Any other type
            // value is shown as stored.
            if (method.toUpperCase().equals("BT"))
                method = "Bluetooth";
            getSelectSynchMethod().insert(i,type+"("+method+")",favIcon);
        }
    }

    /**
     * Handles commands for every screen in this class. The if-chain compares the Displayable with
     * the cached screen fields, so the order of branches matters only where two fields might hold
     * the same object. Screens rebuilt on each use, such as the help form and the word list, match
     * only while their field still holds the newest instance.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Any command other than noCommand counts as agreeing to the update, so the platform's
        // dismiss command also tries the browser.
        if (displayable == newVersionAlertOrNull) {
            System.out.println("GOT COMMAND...");
            if (command != noCommand) {
                // WANT TO UPDATE:
                boolean canJump = false;
                // The update address includes generalParam.latestVersion, which the last synch
                // set, followed by a fixed variant name.
                String target = "http://m.flashcards.example/gmPhoneSw.php?version="+generalParam.latestVersion+"&variant=";
                    target += "TrainChinese_USB_WI";
                System.out.println("Attempting to jump to "+target);
                try {
                    // In MIDP, platformRequest returns true when the request can proceed only
                    // after this MIDlet exits. So true leads to exitMIDlet, and false keeps the
                    // app running and shows advice over the synch result form. A
                    // ConnectionNotFoundException is handled as false.
                    canJump = platformRequest(target);
                    } catch (ConnectionNotFoundException cnfE) {
                        canJump = false;
                    }
                if (canJump) {
                    // Quit: the platform will take over for now!
                    System.out.println("CAN JUMP!");
                    exitMIDlet();
                } else {
                    System.out.println("CAN'T JUMP!");
                    switchDisplayable(getMessageAlert("If you don't see your phone's browser in the next few moments, your phone may not support this function. You may try navigating to m.flashcards.example on your phone's browser, or download the update from flashcards.example on your computer. Please visit the website for more instructions."),synchResult);
                }
           } else {
               // DON'T WANT:
               switchDisplayable(null, synchResult);
           }
        }

        else if (displayable == alertGetStarted) {
            switchDisplayable(null, getMainMenu());
        } else if (displayable == helpIndex) {
            if (command == exitToMain) {
                switchDisplayable(null, getMainMenu());
            } else if (command == List.SELECT_COMMAND) {
                // The selected row index is also the help section constant, because getHelpIndex
                // appends the rows in constant order.
                int chosenHelpSection = helpIndex.getSelectedIndex();
                switchDisplayable(null, getHelpSectionForm(chosenHelpSection,helpCalledFromHelpMenu));
            }
        } else if (displayable == helpSectionForm) {
            if (command == exitToMain) {
                // helpCaller was set by the getHelpSectionForm call that built this form.
                switch (helpCaller) {
                    case helpCalledFromHelpMenu:
                        switchDisplayable(null, getHelpIndex());
                        break;
                    // First launch: the sample cards are loaded while the progress form is
                    // current, which gives gaugeM a visible place, and the main menu replaces it
                    // after loadSampleCardSet returns.
                    case helpCalledFromNewUser:
                        switchDisplayable(null, getInformSynchProgress());
                        CardStore.loadSampleCardSet(this, getGaugeM());

                        // Marks setup as done. The normal state stops getNextScreenAfterSplash
                        // from showing the new-user help again, and learnedCondition 1 is the
                        // Relaxed row in the settings form.
                        generalParam.newerVersionAvailable = false;
                        generalParam.state = generalParam.stateNormal;
                        generalParam.learnedCondition = 1;
                        generalParam.saveParam();

                        switchDisplayable(null, getMainMenu());

                        break;
                    case helpCalledFromUpdateMenu:
                        switchDisplayable(null, getSelectSynchMethod());
                        break;
                    // Leaving the update welcome page: the card store is reset only when
                    // checkState flagged it, and saving the normal state stops the welcome page
                    // from appearing on the next launch. With no break, control falls into
                    // default, which does nothing.
                    case helpCalledFromUpdatedApp:
                        if (needToResetStoreForUpdate) {
                            CardStore.resetUser(false, false);
                        }
                        generalParam.state = generalParam.stateNormal;
                        generalParam.saveParam();
                        switchDisplayable(null, getMainMenu());

                    default:
                        break;
                }
            }
        } else if (displayable == wrongVersionForm) {
            System.out.println("Dismissed wrong version form");
            if(command == closeWrongVersionForm) {
                switchDisplayable(null, getMainMenu());

            }
        } else if (displayable == alertNotEnoughCards) {
            // This alert has no commands of its own and a FOREVER timeout, so the platform's
            // DISMISS_COMMAND is what arrives here.
            if (command == Alert.DISMISS_COMMAND) {
                switchDisplayable(null, getMainMenu());

            }
        } else if (displayable == alertLearnedIt) {
            if (command == Alert.DISMISS_COMMAND) {
                switchDisplayable(null, getFormShowCard());
            }
        } else if (displayable == alertDidYouHearIt) {
            // Answering No to "see this message again" clears hasNeverPlayedSoundBefore and saves
            // it, so neither the list nor the card view asks again. Yes leaves it at 1. Both
            // answers return to the card.
            if (command == noCommand) {
                generalParam.hasNeverPlayedSoundBefore = 0;
                generalParam.saveParam();
            }
            switchDisplayable(null, getFormShowCard());
        } else if (displayable == alertSureToResetCards) {
            if (command == noCommand) {
                switchDisplayable(null, getSelectSynchMethod());
            } else if (command == yesCommand) {
                // The String that CardStore.resetUser returns is shown as an information alert
                // over the main menu.
                switchDisplayable(getMessageAlert(CardStore.resetUser(false, true)), getMainMenu());
            }
        } else if (displayable == alertDeleteCard) {
            if (command== noCommand) {
                switchDisplayable(null, getFormShowCard());
            } else if (command == yesCommand) {
                // Removes the card currently loaded in cardView. Then, if numCardsInRS for
                // SLEEPING_CARD is positive, the word list is rebuilt; otherwise the main menu is
                // shown. The main menu's list entry uses the same test.
                CardStore.cardDeleted(cardView.myCard);
                if (CardStore.numCardsInRS(Card.SLEEPING_CARD) > 0) {
                    switchDisplayable(null, getListOfAllWords());
                } else {
                    switchDisplayable(null, getMainMenu());
                }
            }
        } else if (displayable == alertSetAsLearned) {
            if (command == noCommand) {
                switchDisplayable(null, getFormShowCard());
            } else {
                // Any command other than noCommand confirms, so the card is marked learned through
                // CardStore.cardLearned and the next screen is chosen by the same count test as
                // deletion.
                CardStore.cardLearned(cardView.myCard, true);
                if (CardStore.numCardsInRS(Card.SLEEPING_CARD) > 0) {
                    switchDisplayable(null, getListOfAllWords());
                } else {
                    switchDisplayable(null, getMainMenu());
                }
            }
        } else if (displayable == alertAddFav) {
        } else if (displayable == fileNotWritten) {
            if (command == okSelectRoot) {
                switchDisplayable(null, getSelectRootDir());
            }
        } else if (displayable == formShowCard) {
            if (command == exitToMain) {
                // The examples view is closed before the screen changes. A card opened in list
                // mode returns to the word list if one exists; any other card returns to the main
                // menu.
                cardView.closeExamples(); // (do it right away)
                if (cardView.myViewMode == CardView.cardViewModeList && listOfAllWords != null) {
                    switchDisplayable(null, listOfAllWords);
                } else {
                    switchDisplayable(null, getMainMenu());
                }
            } else if (command == okCommand) {
                // Select item was chosen:
                processCardViewInteraction();
            }
        } else if (displayable == informSynchProgress) {
            if (command == continue1) {
                // SYNCH_FINISHED returns to the menu, USB cancels the running USBSynch held in
                // usbSynch, and any other mode gets a "please wait" alert. doWirelessSynch removes
                // this command during a wireless synch.
                if (synchMode == SYNCH_FINISHED) {
                    switchDisplayable(null, getMainMenu());
                } else if (synchMode == SYNCH_USB) {
                    usbSynch.cancelSynch();
                } else {
                    switchDisplayable(new Alert("Synch","Please wait until synch is finished.",null,null),null);
                }
            }
        } else if (displayable == listOfAllWords) {
            if (command == List.SELECT_COMMAND) {
                // The row index maps to a card ID through idList, which getListOfAllWords filled
                // in the same order.
                int h = listOfAllWords.getSelectedIndex();
                System.out.println("User wants to see card at index "+h);
                System.out.println("The ID of that is "+idList[h]);
                Card actualCard = CardStore.retrieveCard(idList[h]);
                System.out.println("The card retrieved has ID of "+actualCard.tId);
                // getCardView makes sure cardView exists before loadFromCard. getFormShowCard then
                // wraps that same item, and list mode lets the card form's Menu command return to
                // the list.
                getCardView();
                cardView.loadFromCard(actualCard, CardView.cardViewModeList, generalParam.startTrainingMode, getFormShowCard());
                switchDisplayable(null, getFormShowCard());
                // Shows the sound check only the first time a card plays audio, that is, while
                // hasNeverPlayedSoundBefore is still 1.
                if (cardView.justPlayedSound && generalParam.hasNeverPlayedSoundBefore == 1) {
                    System.out.println("This is the first playing of a sound.");
                    didYouHearIt();
                }
            } else if (command == exitToMain)   {
                switchDisplayable(null, getMainMenu());
            }
        } else if (displayable == mainMenu) {
            // Both List.SELECT_COMMAND and itemCommand run mainMenuAction, which reads the
            // selected row itself.
            if (command == List.SELECT_COMMAND) {
                mainMenuAction();
            } else if (command == exitMidletComand) {
                exitMIDlet();
            } else if (command == itemCommand) {
                mainMenuAction();
            }
        } else if (displayable == noUnamePw) {
            if (command == okToSettings) {
                switchDisplayable(null, getSettingsForm());
            }
        } else if (displayable == otheSynchronization) {
            if (command == continue1) {
                switchDisplayable(null, getSelectSynchMethod());
            }
        } else if (displayable == selectSynchMethod) {
            if (command == List.SELECT_COMMAND) {
                selectSynchMethodAction();
            } else if (command == cmdRemoveFav) {
                // Favourites fill the first rows of this list, so only a selection below
                // favouriteSynchs.size() names a favourite. For example, with two favourites, rows
                // 0 and 1 can be removed, and row 2 ("Wireless") produces the error alert.
                int sel = getSelectSynchMethod().getSelectedIndex();
                if (generalParam.favouriteSynchs.size() == 0)
                    switchDisplayable(new Alert("Error","Add a synch to your favourites first, then if needed you may use this option to remove it.",null,AlertType.ERROR), getSelectSynchMethod());
                else {
                    if (sel > -1 && sel < generalParam.favouriteSynchs.size()) {
                        generalParam.favouriteSynchs.removeElementAt(sel);
                        generalParam.saveParam();
                        System.out.println("Removed 1, size="+generalParam.favouriteSynchs.size());
                    } else {
                        switchDisplayable(new Alert("Error","Select one of your favourite Bluetooth synch options first.",null,AlertType.ERROR), getSelectSynchMethod());
                    }
                }
            } else if (command == exitToMain) {
                switchDisplayable(null, getMainMenu());
            }
        } else if (displayable == firstRunUserPasswordForm) {
            if (command == saveSettingsCommand) {
                // Stores the typed credentials and saves them before choosing the next screen.
                // isWrongVersion builds wrongVersionForm when it returns true, so that field is
                // set before it is used.
                generalParam.uname = uname.getString();
                generalParam.pw = pw.getString();
                generalParam.saveParam();
                Displayable next;
                if (isWrongVersion()) {
                    next = wrongVersionForm;
                }
                else {
                    next = getMainMenu();
                }
                switchDisplayable(null, next);
            }
        } else if (displayable == showExamples) {
            if (command == backCommand1) {
                switchDisplayable(null, getFormShowCard());
            }
        } else if (displayable == statistData) {
            if (command == exitToMain) {
                switchDisplayable(null, getMainMenu());
            }
        } else if (displayable == synchResult) {
            if (command == exitToMain) {
                switchDisplayable(null, getMainMenu());
            } else if (command == sendReport) {
            }
        } else if (displayable == settingsForm) {
            if (command == saveSettingsCommand) {
                // The username comparison ignores case, so changing only the case counts as
                // unchanged and saves without asking.
                if (generalParam.uname.equalsIgnoreCase(unameTS.getString())) {
                    System.out.println("Unchanged: "+generalParam.uname+"="+unameTS.getString());
                    saveTrainingSettings();
                    switchDisplayable(null, getMainMenu());
                } else {
                    System.out.println("Username changed.");
                    // The confirmation alert is created once and reused. commandAction handles its
                    // answer in the alertNewUser branch.
                    if (alertNewUser == null) {
                        alertNewUser = getConfirmAlert("Are you sure you want to change your login? All training cards will be removed from the phone.");
                    }
                    switchDisplayable(null, alertNewUser);
                }
            }
        } else if (displayable == alertNewUser) {
            if (command == yesCommand) {
                System.out.println("OK to change user and reset store");
                // The username test is repeated here, and saveTrainingSettings writes every
                // setting, not only the credentials. The card store is then reset whatever that
                // test found.
                if (!generalParam.uname.equalsIgnoreCase(unameTS.getString())) {
                    System.out.println("But first, save settings (that's where we came from, right?");
                    saveTrainingSettings(); // this saves all settings, not just the username!
                }
                CardStore.resetUser(false, true);
                switchDisplayable(getMessageAlert("User data reset. Please update your cards now!"), getMainMenu());
            } else if (command == noCommand) {
                // No returns to the settings form, which still holds the edited values because the
                // form is cached.
                System.out.println("NOT OK to change user and reset store");
                // go back to settings
                switchDisplayable(null, getSettingsForm());
            }
        }

    }

    /**
     * Builds the main menu once. Its row order (training, list, update, statistics, settings,
     * help) is exactly what the switch in mainMenuAction expects. On reuse only the title is
     * reset.
     */
    public List getMainMenu() {
        if (mainMenu == null) {
            mainMenu = new List("trainchinese", Choice.IMPLICIT);
            mainMenu.append("Begin training", null);
            mainMenu.append("List all my cards", null);
            mainMenu.append("Update cards", null);
            mainMenu.append("Statistics", null);
            mainMenu.append("Settings", null);
            mainMenu.append("Help", null);
            mainMenu.addCommand(getExitMidletComand());
            mainMenu.addCommand(getItemCommand());
            mainMenu.setCommandListener(this);
            // The flag array has more entries than the six rows. Only the first entry is true, so
            // row 0 starts selected.
            mainMenu.setSelectedFlags(new boolean[] { true, false, false, false, false, false, false });
            mainMenu.setFont(0, getLargeFont());
            // itemCommand is added and then removed straight away, so the menu relies on the
            // implicit List.SELECT_COMMAND.
            mainMenu.removeCommand(getItemCommand());
        } else {
            mainMenu.setTitle("trainchinese");
        }
        return mainMenu;
    }

    public void mainMenuAction() {
        // Each case index is a row of getMainMenu.
        switch (getMainMenu().getSelectedIndex()) {
            case 0://training
                // Select our training card...
                CardStore.checkDates(true);
                Card cardToLoad = CardStore.retrieveNextValidCard(null);
                if (cardToLoad == null) {
                    switchDisplayable(null, getAlertNotEnoughCards());
                } else {
                    // Got card - set it up to run in training mode:
                    getCardView();

                    cardView.loadFromCard(cardToLoad, CardView.cardViewModeTraining, generalParam.startTrainingMode, getFormShowCard());

                    System.out.println("Ready to begin training.");
                    // Display it:
                    switchDisplayable(null, getFormShowCard());
                }
                break;
            // The list is offered only when numCardsInRS for SLEEPING_CARD is positive; otherwise
            // the same "update your cards" alert as for training appears.
            case 1:
                // if there are cards, list them
                if(CardStore.numCardsInRS(Card.SLEEPING_CARD) > 0) {
                    switchDisplayable(null, getListOfAllWords());
                } else {
                    switchDisplayable(null, getAlertNotEnoughCards());
                }
                break;
            case 2:
                chkUnamePw();
                break;
            case 3:
                // The statistics form is discarded so getStatistData rebuilds it. This gives fresh
                // figures each time the screen is opened.
                if (statistData != null) {
                    statistData.deleteAll();
                    statistData = null;
                }

                switchDisplayable(null, getStatistData());
                break;
            case 4:
                switchDisplayable(null, getSettingsForm());
                break;
            case 5:
                switchDisplayable(null, getHelpIndex());
                break;
            default:break;
        }
    }

    /**
     * Returns an initiliazed instance of formShowCard component.
     * @return the initialized component instance
     */
    public Form getFormShowCard() {
        // The card form holds only cardView, so the item state listener can cast its item to
        // CardView. On reuse the examples view is closed so the card never reopens inside its
        // examples.
        if (formShowCard == null) {
            formShowCard  = new Form("Card", new Item[] {getCardView()});
            formShowCard.addCommand(getExitToMain());
            formShowCard.addCommand(okCommand);
            formShowCard.setCommandListener(this);
            formShowCard.setItemStateListener(fiveButtonListener);
        } else {
            // Remember to reset it!!
            cardView.closeExamples();
        }
        return formShowCard;
    }


    /**
     * Runs the action chosen on the card, or on its examples view when that is showing, and then
     * checks the one-shot flags that CardView sets. The order is: just learned, will learn, will
     * delete, dismiss, then first sound. Each flag is cleared before the screen switch so the same
     * outcome is not repeated on the next press, and only the first flag found takes effect.
     */
    private void processCardViewInteraction() {
        if (cardView == null) return;

        if (cardView.showingExamples) {
            // Select has been chosen while showing examples -- by default, that exits
            // from examples mode, so select an action and perform it
            cardView.examplesView.resetAction();
            // resetAction followed by doButton runs the examples view's selected button.
            cardView.examplesView.doButton();

        } else {
            // The same two calls are used for the card itself. The flags tested below are read
            // only after doButton returns.
            cardView.resetAction();
            cardView.doButton();
            // Now see if the user has just finished a certain master mode:
            if (cardView.userJustLearnedCard) {
                System.out.println("*** presenting congraulations");
                // The alert text is set on the cached alert before it is shown. cardWasOnLastPass
                // chooses between the final "won't see it again" message and the "sleeping"
                // message with the partially-learned count.
                cardView.userJustLearnedCard = false; // reset it
                // User just finished up the most recent master mode

                 getAlertLearnedIt();

                 if (cardView.cardWasOnLastPass) {
                    alertLearnedIt.setString("You've completely learned that and you won't see it again.");
                 } else {
                    alertLearnedIt.setString("You've learned that for now - it will sleep a while. Don't forget to synch!"+
                    " Number of partially learned cards: "+generalParam.numPartiallyLearned);
                 }


                 switchDisplayable(null, getAlertLearnedIt());
            } else if (cardView.userWillLearnCard) {
                // These flags show confirmation alerts only. The card is changed in commandAction,
                // and only after Yes.
                cardView.userWillLearnCard = false; // reset it
                // User has elected to set this card as learned
                switchDisplayable(null, getAlertSetAsLearned());
            } else if (cardView.userWillDeleteCard) {
                cardView.userWillDeleteCard = false; // reset it
                switchDisplayable(null, getAlertDeleteCard());
            } else if (cardView.userWillDismiss) {
                // Returns to the existing listOfAllWords object, not a rebuilt one, so its rows
                // and idList still line up.
                cardView.userWillDismiss = false; // reset it
                switchDisplayable(null, listOfAllWords);
            } else if (cardView.justPlayedSound && generalParam.hasNeverPlayedSoundBefore == 1) {
                System.out.println("This is the first playing of a sound.");
                didYouHearIt();
            }
            System.out.println("hnspb = "+generalParam.hasNeverPlayedSoundBefore);
        }
    }

    /**
     * The five-way key listener for formShowCard. When the CardView reports getTakeAction, it
     * follows the same path as the Select command.
     */
    ItemStateListener fiveButtonListener = new ItemStateListener() {
    public void itemStateChanged(Item item) {
        // When you use the five way, you can add listeners up here
        if (((CardView) item).getTakeAction()) processCardViewInteraction();
        }
    };


    // Label types for the statistics graphs
    public static final byte LT_DAYS = 0;
    public static final byte LT_WEEKS = 1;
    public static final byte LT_MONTHS = 2;

    /**
     * The alert is built once and reused. Its Yes/No answer is handled in commandAction, where No
     * turns off later prompts.
     */
    public void didYouHearIt() {
        if (alertDidYouHearIt == null) {
            alertDidYouHearIt = getConfirmAlert("You should have just heard a Chinese phrase. If you"+
                    " didn't, the first thing to check is whether your phone is in Silent mode."+
                    " On Nokia phones, another cause of sound problems is when 'Warning tones'"+
                    " are disabled - please check your phone settings. Do you want to see this message again next time?");
        }
        switchDisplayable(null, alertDidYouHearIt);

    }

    /**
     * Returns an initiliazed instance of alertNotEnoughCards component.
     * @return the initialized component instance
     */
    public Alert getAlertNotEnoughCards() {
        // Created once with a FOREVER timeout, so it stays until dismissed, and commandAction then
        // opens the main menu.
        if (alertNotEnoughCards == null) {
            alertNotEnoughCards = new Alert("No Cards", "Please update your cards!", null, AlertType.ERROR);
            alertNotEnoughCards.setCommandListener(this);
            alertNotEnoughCards.setTimeout(Alert.FOREVER);
        }
        return alertNotEnoughCards;
    }


    public Alert getAlertLearnedIt() {
        // Created once. processCardViewInteraction sets its message before each showing.
        if (alertLearnedIt == null) {
            alertLearnedIt = new Alert("Well done", "...", null, AlertType.INFO);
            alertLearnedIt.setCommandListener(this);
            alertLearnedIt.setTimeout(Alert.FOREVER);
        }
        return alertLearnedIt;
    }


    public Command getExitMidletComand() {
        // Uses the CANCEL type. commandAction still finds it by identity on the main menu.
        if (exitMidletComand == null) {
            exitMidletComand = new Command("Exit", Command.CANCEL, 1);
        }
        return exitMidletComand;
    }

    /**
     * Lists file-system roots into root. Slots are cleared first, so entries from an earlier call
     * do not remain when fewer roots exist now. A first listed root leads to the synch method
     * list; with no root, the credential check runs instead.
     */
    public void chkUSBSynch() {
        // Check USB synch first
        int m;
        // The loop clears all eight slots to "" so unused slots show empty rows in
        // getSelectRootDir.
        for (m = 0; m < 8; m++)
            root[m] = "";
        String r;
        m = 0;
        // Any failure, including a ninth root overflowing the array, is caught. The roots stored
        // before it stay in place.
        try{
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {

                r = (String) e.nextElement();
                root[m++] = r;

             }
        } catch (Exception exception) {
        }

        // root[0] holds a listed root only when at least one root was found.
        if (root[0] != "") {
            // USB available!

            switchDisplayable(null, getSelectSynchMethod());
        } else {
            chkUnamePw();
        }
    }

    /**
     * Both the password and the username must be at least three characters long. For example, the
     * username "ab" sends the user to the alert that points to Settings.
     */
    public void chkUnamePw() {
        // Check username & password first
        if (generalParam.pw.length() > 2 && generalParam.uname.length() > 2) {
           // Only with usable credentials does the user reach the synch method list.
           switchDisplayable(null, getSelectSynchMethod());
        } else {
            switchDisplayable(null, getNoUnamePw());
        }
    }

    public void doWirelessSynch() {
        // Continue is removed while a wireless synch runs, so the user cannot press it until the
        // synch is over.
        getInformSynchProgress().removeCommand(continue1);

        String url = "http://www.flashcards.example/v1/synch/synchJavaPhone.php";

        // Uses the gaugeM field directly. selectSynchMethodAction calls getInformSynchProgress
        // first, which creates gaugeM through getGaugeM.
        new Thread(new WirelessSynch(this, url, gaugeM)).start();
    }

    /**
     * Marks the synch as finished and shows its response. When generalParam.newerVersionAvailable
     * is set, an update offer is shown over the result form.
     */
    public void synchFinishedNotification(String response) {
        // After this, Continue on the progress form goes to the main menu.
        synchMode = SYNCH_FINISHED;
        // if a new version is available, offer to update it:
        if (synchResult != null) {
            // The old result form is emptied and dropped, so getSynchResult below builds a new one
            // with this response.
            synchResult.deleteAll();
            stringResultMsg = null;
            synchResult = null;
        }
        // Cleared so that a confirmation alert left over from an earlier synch no longer matches
        // the update branch in commandAction.
        newVersionAlertOrNull = null;

        if (generalParam.newerVersionAvailable) {
            newVersionAlertOrNull = getConfirmAlert("A newer version ("+generalParam.latestVersion+")"+
                    " of this software is available. You can download it from flashcards.example."+
                    " Alternatively, you phone may be able to browse to the update directly. Do you want to try it now?"
                    );
            switchDisplayable(newVersionAlertOrNull, getSynchResult(response));
        } else {
            switchDisplayable(null, getSynchResult(response));
        }

    }



    /**
     * Returns an initiliazed instance of helpIndex component.
     * @return the initialized component instance
     */
    public List getHelpIndex() {
        // Built once. Its rows follow the helpSection constants 0 to 4, so a selected index can be
        // used as a section number.
        if (helpIndex == null) {
            helpIndex = new List("Help index", Choice.IMPLICIT);
            helpIndex.append("Welcome", null);
            helpIndex.append("Getting cards", null);
            helpIndex.append("Training", null);
            helpIndex.append("Troubleshooting", null);
            helpIndex.append("Get more online", null);
            helpIndex.addCommand(getExitToMain());
            helpIndex.setCommandListener(this);
            helpIndex.setSelectedFlags(new boolean[] { false, false, false, false, false });
        }
        return helpIndex;
    }


    /**
     * Returns an initialized instance of selectSynchMethod component.
     * @return the initialized component instance
     */
    public List getSelectSynchMethod() {
        // Has four fixed rows; updateFavMenu may insert favourite rows above them. The flag array
        // has five entries for four rows, all false.
        if (selectSynchMethod == null) {
            selectSynchMethod = new List("Select Method", List.IMPLICIT);
            selectSynchMethod.append("Wireless", null);
            selectSynchMethod.append("USB to PC", null);
            selectSynchMethod.append("Reset cards", null);
            selectSynchMethod.append("Help", null);
            selectSynchMethod.addCommand(getExitToMain());
            selectSynchMethod.setCommandListener(this);
            selectSynchMethod.setSelectedFlags(new boolean[] { false, false, false, false, false });
        }
        return selectSynchMethod;
    }


    /**
     * Performs an action assigned to the selected list element in the selectSynchMethod component.
     */
    public void selectSynchMethodAction() {
        // Picks the action by row text, not by index, so favourite rows inserted above do not
        // shift the matches. A favourite row matches none of these strings and does nothing here.
        String __selectedString = getSelectSynchMethod().getString(getSelectSynchMethod().getSelectedIndex());
        if (__selectedString != null) {
            if (__selectedString.equals("Wireless")) {
               // Do Wireless sync
                synchMode = SYNCH_WIRELESS;
                switchDisplayable(null, getInformSynchProgress());

                // The progress form was just built or reused, so gaugeM exists. The label and
                // value are reset so no progress from an earlier synch shows.
                gaugeM.setLabel("Connecting...");
                gaugeM.setValue(0);
                doWirelessSynch();

            }
            else if (__selectedString.equals("USB to PC")) {
               // Do USB sync
                synchMode = SYNCH_USB;
                switchDisplayable(null, getInformSynchProgress());
                // The USBSynch is kept in usbSynch so the progress form's Continue command can
                // cancel it.
                usbSynch = new USBSynch(this,"", "", true, gaugeM);
                new Thread(usbSynch).start();

            }
            else if (__selectedString.equals("Reset cards")) {
                // ** Reset Store, prompt for continuation
                if (CardStore.cardCache != null && CardStore.cardCache.size() > 0) {
                    // The reset is offered only when CardStore.cardCache holds cards; otherwise an
                    // information alert explains that there is nothing to erase.
                    switchDisplayable(null, getAlertSureToResetCards());
                } else {
                    switchDisplayable(null, getMessageAlert("There is no data to erase. Use this feature when you want to free memory on your phone."));
                }
            } else if (__selectedString.equals("Help")) {
                // Show the help section about getting cards
                switchDisplayable(null, getHelpSectionForm(helpSectionGettingCards,helpCalledFromUpdateMenu));
            }

        }
    }


    /**
     * Building this form also saves the normal state. The first-run path is then not taken again
     * on the next launch, even if Save is never pressed.
     */
    public Form getFirstRunUserPasswordForm() {
        if (firstRunUserPasswordForm == null) {
            firstRunUserPasswordForm = new Form("trainchinese account", new Item[] { new StringItem("","Please enter your account information and "+
                    "then choose \"Update cards\" from the main"+
                    " menu to begin training."),getUname(), getPw() });
            firstRunUserPasswordForm.addCommand(getSaveSettingsCommand());
            firstRunUserPasswordForm.setCommandListener(this);
            generalParam.state = generalParam.stateNormal;
            generalParam.saveParam(); // update the state
        }
        return firstRunUserPasswordForm;
    }

    /**
     * Returns an initialized instance of noUnamePw component.
     * @return the initialized component instance
     */
    public Alert getNoUnamePw() {
        // Created once with a FOREVER timeout. Its Settings command opens the settings form
        // through commandAction.
        if (noUnamePw == null) {
            noUnamePw = new Alert("trainchinese", "Please enter your flashcards.example account"+
                    " username and password on the Settings screen.", null, AlertType.INFO);
            noUnamePw.addCommand(getOkToSettings());
            noUnamePw.setCommandListener(this);
            noUnamePw.setTimeout(Alert.FOREVER);
        }
        return noUnamePw;
    }


    /**
     * Returns an initialized instance of synchResult component.
     * @return the initialized component instance
     */
    public Form getSynchResult(String response) {
        // Concatenating with "" turns a null response into the text "null" instead of failing. The
        // text is fixed until synchFinishedNotification drops the form.
        if (synchResult == null) {
            synchResult = new Form("Update cards", new Item[] { new StringItem("", response+"") });
            synchResult.addCommand(getExitToMain());
            synchResult.setCommandListener(this);
        }
        return synchResult;
    }

    public Form getWrongVersionForm(String message) {
        // The message is used only when the form is first built, so later calls return the first
        // message.
        if (wrongVersionForm == null) {
            wrongVersionForm = new Form("trainchinese", new Item[] {new StringItem("",message) });
            wrongVersionForm.addCommand(closeWrongVersionForm);
            wrongVersionForm.setCommandListener(this);
        }
        return wrongVersionForm;
    }


    /**
     * Returns an initialized instance of selectRootDir component.
     * @return the initialized component instance
     */
    public List getSelectRootDir() {
        // Copies root[0] to root[5] once, when the list is first built. Later chkUSBSynch calls do
        // not change its rows, and empty slots appear as blank rows.
        if (selectRootDir == null) {
            selectRootDir = new List("Select Card", Choice.IMPLICIT);
            selectRootDir.append(root[0],null);
            selectRootDir.append(root[1],null);
            selectRootDir.append(root[2],null);
            selectRootDir.append(root[3],null);
            selectRootDir.append(root[4],null);
            selectRootDir.append(root[5],null);
            selectRootDir.setTicker((Ticker)getIsntuctionrSelectRoot());
            selectRootDir.addCommand(getItemCommand());
            selectRootDir.addCommand(getExitToMain());
            selectRootDir.setCommandListener(this);
            selectRootDir.setSelectedFlags(new boolean[] { false, false, false, false , false, false });
            selectRootDir.setSelectCommand(getItemCommand());
        }
        return selectRootDir;
    }


    /**
     * Performs an action assigned to the selected list element in the selectRootDir component.
     */
    public void selectRootDirAction() {
        // Compares the selected row text with root entries in order. If two entries are identical,
        // the lower index matches first.
        String __selectedString = getSelectRootDir().getString(getSelectRootDir().getSelectedIndex());
        if (__selectedString != null) {
            if (__selectedString.equals(root[0])) {
            }
            else if (__selectedString.equals(root[1])) {
            }
            else if (__selectedString.equals(root[2])) {
            }
            else if (__selectedString.equals(root[3])) {
            }
            else if (__selectedString.equals(root[4])) {
            }
            else if(__selectedString.equals(root[5])) {
            }

        }
    }

    /**
     * Returns an initiliazed instance of fileNotWritten component.
     * @return the initialized component instance
     */
    public Alert getFileNotWritten() {
        // Created once with a FOREVER timeout. okSelectRoot leads back to the root list through
        // commandAction.
        if (fileNotWritten == null) {
            fileNotWritten = new Alert("alert");
            fileNotWritten.addCommand(getOkSelectRoot());
            fileNotWritten.setCommandListener(this);
            fileNotWritten.setTimeout(Alert.FOREVER);
        }
        return fileNotWritten;
    }

    /**
     * Returns an initiliazed instance of instrucForPC component.
     * @return the initialized component instance
     */
    public Form getInstructForPC() {
        // Holds only the instruction text and has no commands or listener of its own.
        if (instructForPC == null) {
            instructForPC = new Form("Save to card", new Item[] { getStringInstructForPC() });
        }
        return instructForPC;
    }

    /**
     * Returns an initiliazed instance of informWillReadFile component.
     * @return the initialized component instance
     */
    public Form getInformWillReadFile() {
        // Carries the shared continue1 command. commandAction has no branch for this form.
        if (informWillReadFile == null) {
            informWillReadFile = new Form("Card synch", new Item[] { getStringItem5() });
            informWillReadFile.addCommand(getContinue1());
            informWillReadFile.setCommandListener(this);
        }
        return informWillReadFile;
    }



    /**
     * Returns an initiliazed instance of itemCommand component.
     * @return the initialized component instance
     */
    public Command getItemCommand() {
        // Uses the ITEM type with priority 2. getMainMenu adds and then removes it, and
        // getSelectRootDir uses it as that list's select command.
        if (itemCommand == null) {
            itemCommand = new Command("Select", Command.ITEM, 2);
        }
        return itemCommand;
    }


    /**
     * Returns an initiliazed instance of saveSettingsCommand component.
     * @return the initialized component instance
     */
    public Command getSaveSettingsCommand() {
        // The BACK type places Save on the back softkey. The first-run form and the settings form
        // share this object, and commandAction tells them apart by Displayable.
        if (saveSettingsCommand == null) {
            saveSettingsCommand = new Command("Save", Command.BACK, 0);
        }
        return saveSettingsCommand;
    }




    /**
     * Returns an initiliazed instance of exitToMain component.
     * @return the initialized component instance
     */
    public Command getExitToMain() {
        // A single "Menu" command is reused on many screens. Each commandAction branch decides
        // where it leads from that screen.
        if (exitToMain == null) {
            exitToMain = new Command("Menu", Command.BACK, 0);
        }
        return exitToMain;
    }


    /**
     * Returns an initiliazed instance of okToSettings component.
     * @return the initialized component instance
     */
    public Command getOkToSettings() {
        // Attached to noUnamePw. commandAction sends it to the settings form.
        if (okToSettings == null) {
            okToSettings = new Command("Settings", Command.OK, 0);
        }
        return okToSettings;
    }


    /**
     * Returns an initiliazed instance of okToSelSynchMethod component.
     * @return the initialized component instance
     */
    public Command getOkToSelSynchMethod() {
        // Created on request only. No screen in this class attaches it.
        if (okToSelSynchMethod == null) {
            okToSelSynchMethod = new Command("Ok", Command.OK, 0);
        }
        return okToSelSynchMethod;
    }


    /**
     * Returns an initiliazed instance of okSelectRoot component.
     * @return the initialized component instance
     */
    public Command getOkSelectRoot() {
        // Attached to fileNotWritten.
        if (okSelectRoot == null) {
            okSelectRoot = new Command("Ok", Command.OK, 0);
        }
        return okSelectRoot;
    }

    /**
     * Returns an initiliazed instance of continue1 component.
     * @return the initialized component instance
     */
    public Command getContinue1() {
        // One Continue instance is shared by three forms. doWirelessSynch removes it from the
        // progress form only.
        if (continue1 == null) {
            continue1 = new Command("Continue", Command.OK, 0);
        }
        return continue1;
    }



    /**
     * Returns an initiliazed instance of uname component.
     * @return the initialized component instance
     */
    public TextField getUname() {
        // Filled from the saved username when first created, up to 64 characters. Later changes to
        // generalParam do not update it.
        if (uname == null) {
            uname = new TextField("E-mail or username:", generalParam.uname, 64, TextField.ANY);
        }
        return uname;
    }

    /**
     * Returns an initiliazed instance of pw component.
     * @return the initialized component instance
     */
    public TextField getPw() {
        // Masked input of up to 32 characters, filled from the saved password when first created.
        if (pw == null) {
            pw = new TextField("Password:", generalParam.pw, 32, TextField.ANY | TextField.PASSWORD);
        }
        return pw;
    }


    /**
     * Returns an initiliazed instance of informSynchProgress component.
     * @return the initialized component instance
     */
    public Form getInformSynchProgress() {
        // Built once with the status text and gaugeM. The Continue command added here is the one
        // doWirelessSynch removes.
        if (informSynchProgress == null) {
            informSynchProgress = new Form("Updating cards...", new Item[] { getInformSynch(), getGaugeM() });
            informSynchProgress.addCommand(getContinue1());
            informSynchProgress.setCommandListener(this);

        }
        return informSynchProgress;
    }



    /**
     * Returns an initiliazed instance of informSynch component.
     * @return the initialized component instance
     */
    public StringItem getInformSynch() {
        // Its "Please wait..." text is set once at creation.
        if (informSynch == null) {
            informSynch = new StringItem("", "Please wait...");
        }
        return informSynch;
    }

    /**
     * Returns an initiliazed instance of gaugeM component.
     * @return the initialized component instance
     */
    public Gauge getGaugeM() {
        // A non-interactive gauge with a maximum of 100, created once and shared by the progress
        // form, the synch workers and the sample card loading.
        if (gaugeM == null) {
            gaugeM = new Gauge("Progress:", false, 100, Gauge.CONTINUOUS_IDLE);
        }
        return gaugeM;
    }

    /**
     * Returns an initiliazed instance of stringItem5 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem5() {
        // Used only by informWillReadFile.
        if (stringItem5 == null) {
            stringItem5 = new StringItem("", "Press Continue to complete the card synch. It may take a minute to process all the words.");
        }
        return stringItem5;
    }

     /**
     * Returns an initiliazed instance of large Font component.
     * @return the initialized component instance
     */
    public Font getLargeFont() {
        // Cached system font. getMainMenu applies it to the first row.
        if (largeFont == null) {
            largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        return largeFont;
    }



    /**
     * Returns an initiliazed instance of stringtInstructForPC component.
     * @return the initialized component instance
     */
    public StringItem getStringInstructForPC() {
        // Used only by instructForPC.
        if (stringInstructForPC == null) {
            stringInstructForPC = new StringItem("", "A file named 'send_to_TrainChinese' was saved on the memory card. Please go to flashcards.example on your PC and click on 'Synch' for more instructions.");
        }
        return stringInstructForPC;
    }

    /**
     * Returns an initiliazed instance of otheSynchronization component.
     * @return the initialized component instance
     */
    public Form getOtheSynchronization() {
        // Continue on this form returns to the synch method list.
        if (otheSynchronization == null) {
            otheSynchronization = new Form("Information", new Item[] { getStringOtherSynch() });
            otheSynchronization.addCommand(getContinue1());
            otheSynchronization.setCommandListener(this);
        }
        return otheSynchronization;
    }


    /**
     * Returns an initiliazed instance of stringOtherSynch component.
     * @return the initialized component instance
     */
    public StringItem getStringOtherSynch() {
        // Used only by otheSynchronization.
        if (stringOtherSynch == null) {
            stringOtherSynch = new StringItem("", "No other synchronization methods available");
        }
        return stringOtherSynch;
    }



    // Here, given we're launching, we see what state we've transitioned to
    // This was called from init
    public void checkState() {
        // Saved parameters are loaded before any state test, so both this check and
        // getNextScreenAfterSplash see stored values, not defaults.
        generalParam.retrieveParam();
        // The update flag must be set before the splash screen, because the update welcome text
        // built next reads it.
        if (generalParam.state == generalParam.stateUpdated) {
            // A new version was just installed
            needToResetStoreForUpdate = true;
        }
        // Display control passes to the splash screen here; getNextScreenAfterSplash supplies the
        // screen that follows it.
        new SplashScreen(Display.getDisplay(this), this);
    }

    /**
     * Picks the first screen by saved state, in this order: just updated, then normal with the
     * wrong build, then new user, then the main menu.
     */
    public Displayable getNextScreenAfterSplash() {
        Displayable next;
        // In the normal-state branch, isWrongVersion runs only because of the short-circuit &&.
        // When it returns true it has also built wrongVersionForm, the screen chosen next. A
        // normal state without Bluetooth falls through to the main menu.
        if (generalParam.state == generalParam.stateUpdated) {
            // New version was just updated. Tell the user:
            next = getHelpSectionForm(helpSectionWelcomeUpdate,helpCalledFromUpdatedApp);
        } else if (generalParam.state == generalParam.stateNormal && isWrongVersion()) {
            // Must tell the user about current version
            next = wrongVersionForm;

        } else if (generalParam.state == generalParam.stateNewUser) {
            // If no params on first run, take user to Help Section which will
            // start to load a local sample set of cards.
            next = getHelpSectionForm(helpSectionWelcome,helpCalledFromNewUser);
        } else {
            // ok, we've run before and it's all fine and normal
            next = getMainMenu();
        }
        return next;
    }

    /**
     * Built only while the field is null. mainMenuAction clears it each time so the figures are
     * regenerated.
     */
    public Form getStatistData() {
        if (statistData == null) {
            statistData = new Form("Statistics", new Item[] { });
            statistData.addCommand(getExitToMain());
            statistData.setCommandListener(this);
            // getStatsDisplay creates a new CardView on every call, so each rebuilt form gets
            // fresh content.
            statistData.append(getStatsDisplay());
        }
        return statistData;
    }



    /**
     * Builds a new CardView for one help section. Images come from JAR resources, and a failed
     * image load is ignored so the section shows without it.
     */
    private CardView getHelpSectionView(int helpSection)
    {
        // A new view is made on every call, so text that depends on helpCaller or other state is
        // current.
        CardView helpSectionView = new CardView();
        switch (helpSection){
            case helpSectionWelcome:
                try {
                    helpSectionView.addContent(Image.createImage("/logo-mediumlarge.png"));
                } catch (IOException ioe){}
                helpSectionView.addContent("[Welcome to trainchinese.]");
                // The new-user lines depend on helpCaller, which getHelpSectionForm sets before it
                // calls this method.
                if (helpCaller == helpCalledFromNewUser) {
                    helpSectionView.addContent("Choose \"Help\" from the main menu to see this guide"+
                        " at any time.");
                    helpSectionView.addContentGap();
                    helpSectionView.addContent("We've provided a few flashcards for you to try out. Select \"Begin training\""+
                        " from the main menu to get started!",CardView.CT_ALIGN_LEFT);
                }

                helpSectionView.addContentGap();
                helpSectionView.addContent("To get many more flashcards on your phone, register for a free account at"+
                    " flashcards.example and then enter its details in this app, by choosing \"Settings\" from the main"+
                    " menu. Next, choose \"Update cards\" to connect to flashcards.example. See the \"Getting cards\" section"+
                    " on the Help menu for more information.",CardView.CT_ALIGN_LEFT);

                helpSectionView.addContentGap();
                helpSectionView.addContent("There are three ways you can train: online, on Java-enabled phones"+
                    " like this one and on iPhone/iPod Touch. Whichever you choose, your cards are"+
                    " \"synchronized\" across devices, so you always take the same set with you and your"+
                    " learning progress is saved and backed up.",CardView.CT_ALIGN_LEFT);


                break;
            case helpSectionGettingCards:
                helpSectionView.addContent("[Let's get some cards.]");
                // When the page is opened from the update menu, the opening "go to Update Cards"
                // sentence is left out, because the user is already there.
                helpSectionView.addContent((helpCaller == helpCalledFromUpdateMenu ? "" :
                    "First, you need to connect to flashcards.example to download flashcards. Choose "+
                    "\"Update Cards\" on the main menu. ")+
                    "Updating cards is important: it deals with flashcards that are 'sleeping' and need to be woken up later,"+
                    " it allows you to get new cards, and it saves your learning progress and helps you keep it "+
                    "synchronized between devices.",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContentGap();
                helpSectionView.addContent("If you can connect directly to the Internet, choose the \"Wireless\" option."+
                    " Otherwise (or to avoid network charges), you can download a free program for your PC that"+
                    " downloads and transfers cards via USB cable to your phone. Visit flashcards.example get it.",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("The first time you \"update\", cards are chosen for you"+
                    " based on your ability level. But the website"+
                    " also has a powerful feature for creating lists of words based on subject matter, difficulty,"+
                    " and situations. There's also a community of users sharing words they're learning - all of which"+
                    " can be added to your flashcards in just a few clicks. Once they're in, update your cards again"+
                    " and they'll appear on the phone.",CardView.CT_ALIGN_LEFT);

                helpSectionView.addContentGap();
                helpSectionView.addContent("If you're having problems connecting, see the \"Troubleshooting\" section in Help.");

                break;
            case helpSectionTraining:
                helpSectionView.addContent("[Let's train.]");
                helpSectionView.addContent("Choose \"Begin training\" to get started.",CardView.CT_ALIGN_LEFT);

                try {
                    helpSectionView.addContent(Image.createImage("/screen1.png"));
                } catch (IOException ioe){}
                helpSectionView.addContent("Each training card presented displays three elements when fully shown: "+
                        "Chinese, Pinyin pronunciation and English. "+
                        "Almost all cards feature an audio recording by native speakers and "+
                        "a few examples to demonstrate typical use.",CardView.CT_ALIGN_LEFT);

                helpSectionView.addContentGap();
                helpSectionView.addContent("These buttons are at the top:",CardView.CT_ALIGN_LEFT);
                try {
                    helpSectionView.addContent(Image.createImage("/screen2.png"));
                } catch (IOException ioe){}
                helpSectionView.addContent("From left to right:",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Listen to audio",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Red: select if you weren't sure about the card",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Yellow: get a hint about the card - this will show another of the three card elements",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Green: select if you knew the card",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Show examples",CardView.CT_ALIGN_LEFT);

                helpSectionView.addContentGap();
                helpSectionView.addContent("[How does training work?]");
                helpSectionView.addContent("Each flashcard is trained in turn, in each of four different [training modes:]",
                        CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Reading: see the Chinese, try to remember the meaning",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Recognition: hear the Chinese, try to recognise the meaning",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Translation: see the English, try to translate",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("- Dictation: hear the Chinese, try to write it (if you have paper to hand), "+
                        "or at least recall the characters",CardView.CT_ALIGN_LEFT);

                helpSectionView.addContent("The numbers of times you know and don't know each card is counted,"+
                        " and once you've satisfied the conditions for learning it in all four modes it will go to 'sleep'."+
                        " On the website you can configure the conditions and period it will sleep for, but generally"+
                        " the card will sleep for a few days and then will show up again in your training. When it does,"+
                        " and you learn it again, it will sleep for longer. Finally, it will stop coming back at all"+
                        " (unless you want it to, in which case you can add it again at the website). To save space,"+
                        " the phone doesn't keep hold of 'sleeping' cards. When you update your cards (via \"Update cards\" on the"+
                        " main menu), sleeping cards are removed and new ones are added to the set.",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("You don't have to use all the modes if you don't want to. From the Settings"+
                        " page, you can specify which modes should be used for newly added flashcards,"+
                        " which one to start with,"+
                        " and on each flashcard itself you can configure the modes to train it in. This is how:",
                        CardView.CT_ALIGN_LEFT);
                try {
                    helpSectionView.addContent(Image.createImage("/screen3.png"));
                } catch (IOException ioe){}
                helpSectionView.addContent("At the bottom of the flashcard display (you may need to scroll down)"+
                        " are four pie charts showing your progress towards learning the card in each of the training"+
                        " modes. Use the <left> and <right> buttons and <select> to toggle each mode on and off.",CardView.CT_ALIGN_LEFT);

                break;
            case helpSectionTroubleshooting:

                helpSectionView.addContent("[The Chinese/Pinyin is too small.]");
                helpSectionView.addContent("If you're still using the set of flashcards that came with the program,"+
                    " they're not customised for your screen. Register for a free account and then select"+
                    " \"Update Cards\" to get new ones.",CardView.CT_ALIGN_LEFT);

                helpSectionView.addContent("[I've got no cards.]");
                helpSectionView.addContent("To get flashcards, you first need to sign up for a free flashcards.example"+
                    " account. Then go to \"Settings\" and scroll down until you see boxes for your username and password."+
                    " Fill them in, hit \"Save\" and then choose \"Update cards\" from the main menu.",CardView.CT_ALIGN_LEFT);

                helpSectionView.addContent("[I don't hear any card audio.]");
                helpSectionView.addContent("Check your phone's volume settings, and whether it's in silent mode. In some"+
                    " cases, you may need to change your phone settings to enable \"warning tones\" - this is a"+
                    " known issue with some Nokia phones.",CardView.CT_ALIGN_LEFT);

                helpSectionView.addContent("[I can't update cards using Wireless.]");
                helpSectionView.addContent("You can only get flashcards using a \"Wireless\" update if your phone"+
                    " contract permits access to the Internet. Open your phone browser and check that you can look"+
                    " at web pages. If you can't, then you'll need to download the free trainchinese Relay"+
                    " program for your PC. Using this, you can connect your phone to your PC, which will then"+
                    " download flashcards and transfer them to the phone with Bluetooth or USB.",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContent("[Why don't I see a Bluetooth option?]");
                // actualBluetoothSupport is written by isWrongVersion and chooses which Bluetooth
                // answer is shown.
                if (generalParam.actualBluetoothSupport) {
                    helpSectionView.addContent("Please visit the website to download another free"+
                    " version of trainchinese that supports Bluetooth connections. The one you are running"+
                    " is for phones without Java Bluetooth support, but you could be enjoying the benefits of"+
                    " Bluetooth card updates now!",CardView.CT_ALIGN_LEFT);
                } else {
                    helpSectionView.addContent("Your phone may support Bluetooth connections, but"+
                    " the version of Java installed on it does not. "+
                    "trainchinese is a Java application.",CardView.CT_ALIGN_LEFT);
                }


                helpSectionView.addContent("[I can't update cards using USB.]");
                helpSectionView.addContent("First check that you're using the correct USB cable"+
                    " for your phone, and that it was plugged in before launching trainchinese."+
                    " Next, ensure that the trainchinese Relay program is installed and running on your PC."+
                    " Some phones are not compatible with USB card updates.",CardView.CT_ALIGN_LEFT);



                break;
            case helpSectionMore:
                try {
                    helpSectionView.addContent(Image.createImage("/logo-mediumlarge.png"));
                } catch (IOException ioe){}
                helpSectionView.addContent("[Visit flashcards.example.]");
                helpSectionView.addContent("Visit the website to choose flashcards from our huge categorised database"+
                        " of words. You can create and share word lists to organise your training, and send them to"+
                        " your phone in minutes. You can also change advanced training settings that will apply online"+
                        " and offline.",CardView.CT_ALIGN_LEFT);
                helpSectionView.addContentGap();

                helpSectionView.addContent("[Get more.]");
                helpSectionView.addContent("You can use trainchinese for free, forever, and get enough training cards"+
                        " every week to sustain a basic learning program. If you're studying seriously however, you"+
                        " may find yourself hitting the weekly or monthly flashcard limit, and in that case we'd"+
                        " invite you to subscribe for a small monthly fee to substantially raise these limits and"+
                        " enable you to create many more lists and flashcards. If you're a teacher, we have a special"+
                        " free subscription type for you too, permiting the creation of long word lists that can be"+
                        " shared with your students.", CardView.CT_ALIGN_LEFT);
                helpSectionView.addContentGap();
                helpSectionView.addContent("However you use Chinese, we wish you success in your Chinese studies!",CardView.CT_ALIGN_LEFT);


                break;
            case helpSectionWelcomeUpdate:
                try {
                    helpSectionView.addContent(Image.createImage("/logo-mediumlarge.png"));
                } catch (IOException ioe){}
                helpSectionView.addContent("You've updated to version "+generalParam.swVersion+" of trainchinese.",CardView.CT_ALIGN_LEFT);

                // The storage notice appears only when checkState set needToResetStoreForUpdate,
                // the same flag that makes leaving this page reset the store.
                if (needToResetStoreForUpdate) {
                    helpSectionView.addContentGap();
                    helpSectionView.addContent("[This update changed the way cards are saved, so you'll need to select 'Update Cards' to"+
                        " restore the set you were using.] There may be a pause after you close this window, as setup is completed. Thank you!",CardView.CT_ALIGN_LEFT);
                }

                break;
            default:break;
        }
        return helpSectionView;
    }

    /**
     * Sets helpCaller before the view is built and creates a new form on every call, so the field
     * always holds the newest form for commandAction to match.
     */
    public Form getHelpSectionForm(int helpSection, int calledFrom)
    {
        // Assigned first because getHelpSectionView reads helpCaller while building the content.
        helpCaller = calledFrom;
        helpSectionForm = null;
        // The form is created anew each time
            helpSectionForm = new Form("Guide", new Item[] {});
            helpSectionForm.addCommand(getExitToMain());
            helpSectionForm.setCommandListener(this);
            helpSectionForm.append(getHelpSectionView(helpSection));

        return helpSectionForm;
    }

    public Font getSmallFont() {
        if (smallFont == null) {
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return smallFont;
    }

    /**
     * Returns an initiliazed instance of listOfAllWords component.
     * @return the initialized component instance
     */
    public List getListOfAllWords() {
        // The word list is rebuilt on every call so deleted, learned or newly synched cards
        // appear. The old list is emptied and dropped first.
        if (listOfAllWords != null) {
            System.out.println("Removing controls from existing list of words form...");
            listOfAllWords.deleteAll();
            listOfAllWords = null;
        }
        System.out.println("Getting list of words...");
        try{

            // Built with one row so that the one-element flag array below fits. All rows are
            // cleared before the real cards are added.
            listOfAllWords = new List("My cards", Choice.IMPLICIT);
            listOfAllWords.append("Dummy element", null);
            listOfAllWords.setTicker((Ticker)getSleepingStartWithStars());
            listOfAllWords.addCommand(getExitToMain());
            listOfAllWords.setCommandListener(this);
            listOfAllWords.setSelectedFlags(new boolean[] { false });
            System.out.println("Created form.");
        } catch (Exception e) {
            e.printStackTrace();
            // If construction fails, null is returned and passed to switchDisplayable.
            return null;
        }

        listOfAllWords.deleteAll();
        // The IDs are stored in idList so that a row's index can later be turned back into a card
        // ID.
        idList = CardStore.getNormalAndSleepingTrainingIDs();
        System.out.println("Preparing list of cards from idList, which has "+idList.length+" elements");
        for (int h = 0; h < idList.length; h++) {
            Card actualCard;
            String t = "";
            // A -1 entry ends the ID list. An unreadable or null card also stops the loop, so the
            // cards after it are not listed, while earlier rows keep their matching indexes.
            if (idList[h] == -1) {
                break;
            } else {
                try{
                    actualCard = CardStore.retrieveCard(idList[h]);
                } catch (Exception e) {
                    // card could not be read
                    break;
                }
                if (actualCard == null) {
                    // card is corrupted
                    break;
                }
                // Cards whose status is above WAKED_UP_CARD get a "**" prefix, which matches the
                // list's ticker text. For example, a sleeping card translated "hello" shows as
                // "**hello".
                if (actualCard.status > Card.WAKED_UP_CARD) {
                    t = "**";
                }
                listOfAllWords.append(t+actualCard.transl,null);
            }
        }
        // A first ID of 0 is handled as the welcome-card-only set, and okCommand is taken off the
        // list.
        if (idList.length > 0 && idList[0] == 0) {
            // Special case: welcome card only
            listOfAllWords.removeCommand(okCommand);
        }
        // The first row is selected only when there is one. An empty list has no row to select.
        if (listOfAllWords.size() > 0) listOfAllWords.setSelectedIndex(0, true);
        return listOfAllWords;
    }


    /**
     * Returns an initialized instance of spacer1 component.
     * @return the initialized component instance
     */
    public Spacer getSpacer1() {
        // A 16 by 3 pixel spacer placed on a line of its own by the newline layout flags, created
        // once.
        if (spacer1 == null) {
            spacer1 = new Spacer(16, 3);
            spacer1.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        }
        return spacer1;
    }



    /**
     * Builds a new confirmation alert on each call, with the shared yes and no commands. The
     * FOREVER timeout makes the user answer, and commandAction matches the answer through the
     * field that stores the returned alert.
     */
    public Alert getConfirmAlert(String message) {
            Alert newAlert = new Alert("trainchinese", message, null, AlertType.CONFIRMATION);
            newAlert.addCommand(yesCommand);
            newAlert.addCommand(noCommand);
            newAlert.setCommandListener(this);
            newAlert.setTimeout(Alert.FOREVER);
        return newAlert;
    }
    /**
     * Has no listener or extra commands. Dismissing it simply shows the next Displayable passed
     * along with it to switchDisplayable.
     */
    public Alert getMessageAlert(String message) {
            Alert newAlert = new Alert("trainchinese", message, null, AlertType.INFO);
            newAlert.setTimeout(Alert.FOREVER);
        return newAlert;
    }

    /**
     * Returns an initiliazed instance of alertSureToResetCards component.
     * @return the initialized component instance
     */
    public Alert getAlertSureToResetCards() {
        // Created once through getConfirmAlert. Its answer is handled in the alertSureToResetCards
        // branch of commandAction.
        if (alertSureToResetCards == null) {
            alertSureToResetCards = getConfirmAlert(
                "Are you sure you want to remove all cards saved on the phone?"+
                " This will help to free space on your phone - including unused data"+
                " from previous synchs - but may take up to a few minutes to complete.");

        }
        return alertSureToResetCards;
    }

    /**
     * Returns an initiliazed instance of alertDeleteCard component.
     * @return the initialized component instance
     */
    public Alert getAlertDeleteCard() {
        // Created once. The card to delete is read from cardView when Yes arrives, not when the
        // alert is built.
        if (alertDeleteCard == null) {
            alertDeleteCard = getConfirmAlert("Are you sure you want to delete this card from your training list?"+
            " This also will affect your flashcards.example list after the next synch.");
        }
        return alertDeleteCard;
    }


    /**
     * Returns an initiliazed instance of backToList component.
     * @return the initialized component instance
     */
    public Command getBackToList() {
        // Created on request only. No screen in this class attaches it.
        if (backToList == null) {
            backToList = new Command("Back", Command.CANCEL, 0);
        }
        return backToList;
    }

    /**
     * Returns an initiliazed instance of alertSetAsLearned component.
     * @return the initialized component instance
     */
    public Alert getAlertSetAsLearned() {
        // Created once. Yes marks the card that cardView currently holds as learned.
        if (alertSetAsLearned == null) {
            alertSetAsLearned = getConfirmAlert("Are you sure this card is fully learned?"+
            " If you do this, it won't be shown again.");
        }
        return alertSetAsLearned;
    }



    /**
     * Returns an initiliazed instance of isntuctionrSelectRoot component.
     * @return the initialized component instance
     */
    public Ticker getIsntuctionrSelectRoot() {
        // The ticker shown on the root directory list.
        if (isntuctionrSelectRoot == null) {
            isntuctionrSelectRoot = new Ticker("Select directory for Memory Card");
        }
        return isntuctionrSelectRoot;
    }

    /**
     * Returns an initiliazed instance of sleepingStartWithStars component.
     * @return the initialized component instance
     */
    public Ticker getSleepingStartWithStars() {
        // Explains the "**" prefix that getListOfAllWords puts on sleeping cards.
        if (sleepingStartWithStars == null) {
            sleepingStartWithStars = new Ticker("Sleeping cards start with **");
        }
        return sleepingStartWithStars;
    }



    /**
     * Returns an initiliazed instance of settingsForm component.
     * @return the initialized component instance
     */
    public Form getSettingsForm() {
        // Built once from the settings items. Their values are read from generalParam only when
        // each item is first created, and saveTrainingSettings reads these same item fields back.
        if (settingsForm == null) {
            settingsForm = new Form("Settings", new Item[] {getUnameTS(), getPwTS(),
                getVoiceLevel(),getStartMode(), getMasterMode(),
                getMinActiveChoice(), getLearningConditionChoice() });
            settingsForm.addCommand(getSaveSettingsCommand());
            settingsForm.setCommandListener(this);
        }
        return settingsForm;
    }


    /**
     * Returns an initiliazed instance of voiceLevel component.
     * @return the initialized component instance
     */
    public Gauge getVoiceLevel() {
        // An interactive gauge from 0 to 10, starting at the saved voice level.
        // saveTrainingSettings reads its value back.
        if (voiceLevel == null) {
            voiceLevel = new Gauge("Audio Level", true, 10, generalParam.voiceLevel);
        }
        return voiceLevel;
    }

    /**
     * Returns cardsAmount as it is. The null check builds nothing, so the result is null until
     * something assigns the field.
     */
    public ChoiceGroup getCardsAmount() {
        if (cardsAmount == null) {
        }
        return cardsAmount;
    }

    /**
     * Returns an initiliazed instance of startMode component.
     * @return the initialized component instance
     */
    public ChoiceGroup getStartMode() {
        // Shows the saved start mode as one selected row. Only the first mode in the set from
        // CardUtils.trainingModesInSet counts.
        if (startMode == null) {
            startMode = new ChoiceGroup("Start with (see Help for info):", Choice.EXCLUSIVE);
            startMode.append("Reading Chinese", null);
            startMode.append("Translation", null);
            startMode.append("Recognition", null);
            startMode.append("Dictation", null);
            startMode.setSelectedFlags(new boolean[] { false, false, false, false });
            // firstElement throws when the set is empty, so the stored start mode must contain at
            // least one mode.
            Vector sModesVector = CardUtils.trainingModesInSet(generalParam.startTrainingMode);
            short startTrainingMode = ((Short)sModesVector.firstElement()).shortValue();
            System.out.println("Start mode is "+CardUtils.stringFromTrainingMode(startTrainingMode));
            boolean[] selectedStartMode = new boolean[4];
            // Translation, Recognition and Dictation map to rows 1 to 3, and any other mode
            // selects row 0. For example, saveTrainingSettings stores Recognition as 8, which
            // comes back here as row 2.
            switch (startTrainingMode) {
                case Card.trainingModeTranslation: selectedStartMode[1]=true; break;
                case Card.trainingModeRecognition: selectedStartMode[2]=true; break;
                case Card.trainingModeDictation: selectedStartMode[3]=true; break;
                default:
                    selectedStartMode[0]=true; break;
            }
            startMode.setSelectedFlags(selectedStartMode);

        }
        return startMode;
    }

    /**
     * Returns an initiliazed instance of masterMode component.
     * @return the initialized component instance
     */
    public ChoiceGroup getMasterMode() {
        // Ticks one row for each mode in the saved master set. If the set is empty, no row is
        // ticked.
        if (masterMode == null) {
            masterMode = new ChoiceGroup("New cards by default use (see Help for info):", Choice.MULTIPLE);
            masterMode.append("Reading Chinese", null);
            masterMode.append("Translation", null);
            masterMode.append("Recognition", null);
            masterMode.append("Dictation", null);
            masterMode.setSelectedFlags(new boolean[] { false, false, false, false });

            // masterTrainingMode is narrowed to short before being split into modes. The value
            // saveTrainingSettings writes is at most 29, so it fits.
            Vector mModesVector = CardUtils.trainingModesInSet((short) generalParam.masterTrainingMode);
            boolean[] selectedMasterMode = new boolean[4];

            // Each mode ticks its row. A mode not listed in the switch ticks row 0, like Reading.
            for (Enumeration mModes = mModesVector.elements(); mModes.hasMoreElements(); ) {
                short mode = ((Short)mModes.nextElement()).shortValue();
                System.out.println("Master modes include: "+CardUtils.stringFromTrainingMode(mode));
                switch (mode) {
                    case Card.trainingModeTranslation: selectedMasterMode[1]=true; break;
                    case Card.trainingModeRecognition: selectedMasterMode[2]=true; break;
                    case Card.trainingModeDictation: selectedMasterMode[3]=true; break;
                    default:
                        selectedMasterMode[0]=true; break;
                }
            }

            masterMode.setSelectedFlags(selectedMasterMode);
        }
        return masterMode;
    }


    /**
     * Returns an initiliazed instance of setAccess component.
     * @return the initialized component instance
     */
    public Command getSetAccess() {
        if (setAccess == null) {
            setAccess = new Command("Ok", Command.OK, 0);
        }
        return setAccess;
    }



    /**
     * Returns an initiliazed instance of cardView component.
     * @return the initialized component instance
     */
    public CardView getCardView() {
        // Creates the card view on first use. On reuse it closes any open examples view, so a
        // newly loaded card starts in its normal view.
        if (cardView == null) {
            cardView = new CardView();
        } else {
            // Remember to reset it!!
            cardView.closeExamples();
        }
        return cardView;
    }



    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand() {
        // Created on request only. The main menu uses exitMidletComand instead.
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }




    /**
     * Returns an initiliazed instance of unameT component.
     * @return the initialized component instance
     */
    public TextField getUnameTS() {
        // The Settings copy of the username, filled from generalParam at creation. Comparing it
        // with the saved name decides whether the change-user warning is shown.
        if (unameTS == null) {
            unameTS = new TextField("E-mail or username from flashcards.example", generalParam.uname, 64, TextField.ANY);
        }
        return unameTS;
    }

    /**
     * Returns an initiliazed instance of pwT component.
     * @return the initialized component instance
     */
    public TextField getPwTS() {
        // Masked password field of up to 32 characters. saveTrainingSettings copies it into
        // generalParam.pw.
        if (pwTS == null) {
            pwTS = new TextField("Password from flashcards.example", generalParam.pw, 32, TextField.ANY | TextField.PASSWORD);
        }
        return pwTS;
    }



    /**
     * Returns an initiliazed instance of backCommand component.
     * @return the initialized component instance
     */
    public Command getBackCommand() {
        // Created on request only. No screen in this class attaches it.
        if (backCommand == null) {
            backCommand = new Command("Cancel", Command.BACK, 0);
        }
        return backCommand;
    }

    public void chkSynchMode() {
        switch (synchMode) {
            case SYNCH_BLUETOOTH: break;
            case SYNCH_WIRELESS: break;
            case SYNCH_CARD: break;
            case SYNCH_USB: break;
            case SYNCH_OTHER: break;
        }
    }


    /**
     * Builds a new CardView with the statistics on every call, so the figures reflect generalParam
     * as it is now.
     */
    public CardView getStatsDisplay() {
       // check the value from  generalParam.

        if (statsDisplay != null) {
            statsDisplay = null;
        }
        statsDisplay = new CardView();

        // Any lastSynchDate below 1000 leads to a single prompt to update the cards first, and no
        // graphs are drawn.
        if (generalParam.lastSynchDate < 1000) {
           statsDisplay.addContent("Too see information about your learning history, please update your cards first.");
        } else {

            Vector graphVector;
            int numStats;

            // Days
            graphVector = generalParam.lastSixDays;
            // The heading uses the month names of the first and last snapshots. For example, six
            // snapshots in one month give "[Last 6 days in <month>]", and snapshots spanning two
            // months give "(<first>-<last>)".
            numStats = graphVector.size();
            if (numStats > 0) {
                long fromDate = ((Snapshot)graphVector.elementAt(0)).timestamp;
                long toDate = ((Snapshot)graphVector.elementAt(numStats-1)).timestamp;
                String fromMonth = generalParam.getMonthName(fromDate,true);
                String toMonth = generalParam.getMonthName(toDate,true);

                if (fromMonth.equals(toMonth)) {
                    statsDisplay.addContent("[Last "+numStats+" days in "+toMonth+"]:");

                } else {
                    statsDisplay.addContent("[Last "+numStats+" days ("+fromMonth+"-"+toMonth+")]:");

                }

                // We must graph
                statsDisplay.addContent(generateGraph(graphVector,LT_DAYS));
            }

            // Weeks
            graphVector = generalParam.lastSixWeeks;
            // Each of the three periods is drawn only when its vector has snapshots, so
            // generateGraph is never called with empty data from here.
            numStats = graphVector.size();
            if (numStats > 0) {

                statsDisplay.addContent("[Last six weeks]:");

                // We must graph
                statsDisplay.addContent(generateGraph(graphVector,LT_WEEKS));
            }

            // Months
            graphVector = generalParam.lastSixMonths;
            System.out.println("Graph has "+graphVector.size());
            numStats = graphVector.size();
            if (numStats > 0) {

                statsDisplay.addContent("[Last six months]:");

                // We must graph
                statsDisplay.addContent(generateGraph(graphVector,LT_MONTHS));
            }

            int m = CardStore.numCardsInRS(99);
            statsDisplay.addContent("Cards on phone: "+m);


            statsDisplay.addContent("Learning progress");
            statsDisplay.addContent("- Learned: "+generalParam.numLearned);
            statsDisplay.addContent("- Partially learned: "+generalParam.numPartiallyLearned);
            statsDisplay.addContent("- Unlearned: "+generalParam.numUnlearned);

            // Last synch
            statsDisplay.addContent("Last synch: "+generalParam.dateToString(generalParam.lastSynchDate)+"");

            // The days-since line is shown only when the value is positive.
            if (generalParam.daysSinceLastOpened > 0) {
                statsDisplay.addContent("Days since you last ran trainchinese: "+generalParam.daysSinceLastOpened);
            }
        }

        return statsDisplay;
    }

    /**
     * Turns Snapshot records into a three-series column graph, one column per snapshot. The series
     * are finished, partially finished and unlearned counts, in that order. Labels depend on
     * labelType: the day of the month for LT_DAYS, the month name for LT_MONTHS, and the position
     * from 1 for weeks. For example, four weekly snapshots are labelled 1 to 4.
     */
    public AllStatistics generateGraph(Vector data, byte labelType) {
        Vector graphVector;
        int numberOfColumns;
        graphVector = data;

        numberOfColumns = graphVector.size();
        AllStatistics graph = null;
        if (numberOfColumns > 0) {

            // The label loop has no braces. Each label is chosen by the if-else chain inside it.
            String[] shortText = new String[numberOfColumns];
            for(int i = 0; i < numberOfColumns; i++)
                if (labelType == LT_DAYS)
                    shortText[i] = ""+generalParam.getDayOfMonth(((Snapshot)graphVector.elementAt(i)).timestamp);
                else if (labelType == LT_MONTHS)
                    shortText[i] = ""+generalParam.getMonthName(((Snapshot)graphVector.elementAt(i)).timestamp,true);
                else
                    shortText[i] = ""+(i+1);

            // The loops read the same index from each snapshot, so all arrays stay the same length
            // as the labels.
            int[] bottonValue = new int[numberOfColumns];
            for (int i = 0; i < numberOfColumns; i++)
                bottonValue[i] =((Snapshot)graphVector.elementAt(i)).numberOfFinished;

            int[] middleValue = new int[numberOfColumns];
            for(int i = 0; i < numberOfColumns; i++)
                middleValue[i] =((Snapshot)graphVector.elementAt(i)).numberOfPartiallyFinished;

            int[] upperValue = new int[numberOfColumns];
            for(int i = 0; i < numberOfColumns; i++)
                upperValue[i] =((Snapshot)graphVector.elementAt(i)).numberOfUnlearned;

            // The label array and the three value arrays all have numberOfColumns entries, the
            // column count passed alongside them.
            graph = new AllStatistics("", numberOfColumns, shortText, bottonValue, middleValue, upperValue);

        } else {
            // An empty vector still returns a graph: four columns labelled 1 to 4, each series
            // holding 1, 2, 3, 4.
            String[] fakeTitles = {"1","2","3","4"};
            int[] fakeNumbers =  {1,2,3,4};
            graph = new AllStatistics("", 4, fakeTitles, fakeNumbers , fakeNumbers, fakeNumbers);
        }
        return graph;
    }

    /**
     * Builds the day graph the same way generateGraph does for LT_DAYS, but keeps it in
     * allStatistics. Because it is built only once, later changes to lastSixDays do not show in
     * the returned graph.
     */
    public AllStatistics getAllStatistics() {
        if (allStatistics == null)  {
            Vector graphVector;
            int numberOfColumns;
            graphVector = generalParam.lastSixDays;

            numberOfColumns = graphVector.size();

            if (numberOfColumns > 0) {


                String[] shortText = new String[numberOfColumns];
                for(int i = 0; i < numberOfColumns; i++)
                    shortText[i] = ""+generalParam.getDayOfMonth(((Snapshot)graphVector.elementAt(i)).timestamp);


                int[] bottonValue = new int[numberOfColumns];
                for (int i = 0; i < numberOfColumns; i++)
                    bottonValue[i] =((Snapshot)graphVector.elementAt(i)).numberOfFinished;

                int[] middleValue = new int[numberOfColumns];
                for(int i = 0; i < numberOfColumns; i++)
                    middleValue[i] =((Snapshot)graphVector.elementAt(i)).numberOfPartiallyFinished;

                int[] upperValue = new int[numberOfColumns];
                for(int i = 0; i < numberOfColumns; i++)
                    upperValue[i] =((Snapshot)graphVector.elementAt(i)).numberOfUnlearned;

                allStatistics = new AllStatistics("", numberOfColumns, shortText, bottonValue, middleValue, upperValue);

            } else {
            String[] fakeTitles = {"1","2","3","4"};
            int[] fakeNumbers =  {1,2,3,4};
            allStatistics = new AllStatistics("", 4, fakeTitles, fakeNumbers , fakeNumbers, fakeNumbers);
            }
        }

        return allStatistics;
    }



    /**
     * Returns an initiliazed instance of cdExample component.
     * @return the initialized component instance
     */
    public CardView getCdExample() {
        if (cdExample == null) {
            cdExample = new CardView();

            cdExample.setLabel("");
        }
        return cdExample;
    }



    /**
     * Returns an initiliazed instance of lcChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup getLearningConditionChoice() {
        // Maps learnedCondition values 1, 2 and 4 to the Relaxed, Normal and Strict rows.
        // saveTrainingSettings writes those same three values back.
        if (lcChoice == null) {
            lcChoice = new ChoiceGroup("Learning condition", Choice.EXCLUSIVE);
            lcChoice.append("Relaxed (one more right answer than wrong to learn)", null);
            lcChoice.append("Normal (two more right than wrong to learn)", null);
            lcChoice.append("Strict (right twice as much as you were wrong, plus one)", null);
            // Any other stored value gives an all-false flag array, and an EXCLUSIVE ChoiceGroup
            // then selects its first row.
            lcChoice.setSelectedFlags(new boolean[] { generalParam.learnedCondition == 1,
                                                      generalParam.learnedCondition == 2,
                                                      generalParam.learnedCondition == 4 });

        }
        return lcChoice;
    }

   /**
    * Returns an initiliazed  instance of minActiveChoice component.
    * @return the initialized component instance
    */
   public ChoiceGroup getMinActiveChoice() {
       // Maps numDesiredActive values 10, 20, 30 and 50 to the four rows. A value outside them
       // gives no true flag. saveTrainingSettings falls back to 20 when nothing is selected.
       if (minActiveChoice == null) {
           minActiveChoice = new ChoiceGroup("Minimum active cards", Choice.EXCLUSIVE);
           minActiveChoice.append("10", null);
           minActiveChoice.append("20", null);
           minActiveChoice.append("30", null);
           minActiveChoice.append("50", null);
           minActiveChoice.setSelectedFlags(new boolean[] { generalParam.numDesiredActive == 10,
                                                            generalParam.numDesiredActive == 20,
                                                            generalParam.numDesiredActive == 30,
                                                            generalParam.numDesiredActive == 50 });
           // Only rows 0 and 1 get the default font set explicitly.
           minActiveChoice.setFont(0, Font.getDefaultFont());
           minActiveChoice.setFont(1, Font.getDefaultFont());

       }
       return minActiveChoice;
   }




   /**
    * Returns an initiliazed instance of alertAddFav component.
    * @return the initialized component instance
    */
    public Alert getAlertAddFav() {
        // Created once with FOREVER timeout and its own Yes/No commands, cmdFavYes and cmdFavNo,
        // not the shared confirmation commands.
        if (alertAddFav == null) {
            alertAddFav = new Alert("Synch", "Do you want to add this synch to your favourites? It will appear in the Synchronize menu.", null, AlertType.CONFIRMATION);
            alertAddFav.addCommand(getCmdFavYes());
            alertAddFav.addCommand(getCmdFavNo());
            alertAddFav.setCommandListener(this);
            alertAddFav.setTimeout(Alert.FOREVER);
        }
        return alertAddFav;
    }

   /**
    * Returns an initiliazed instance of cmdFavYes component.
    * @return the initialized component instance
    */
   public Command getCmdFavYes() {
        if (cmdFavYes == null) {
            cmdFavYes = new Command("Yes", Command.OK, 0);
        }
        return cmdFavYes;
    }

   /**
    * Returns an initiliazed instance of cmdFavNo component.
    * @return the initialized component instance
    */
   public Command getCmdFavNo() {
        if (cmdFavNo == null) {
            cmdFavNo = new Command("No", Command.CANCEL, 0);
        }
        return cmdFavNo;
    }

   /**
    * Builds the exact key a Bluetooth favourite is stored under. Vector.contains compares with
    * equals, so the name and address must match the stored text exactly, including case and field
    * order.
    */
   private boolean alreadyFavedBT(String dName, String dAddress) {
       return generalParam.favouriteSynchs.contains(new String("synch|type=BT|name="+dName+"|address="+dAddress));
    }
   /**
    * A wireless synch always counts as favourited. A Bluetooth synch counts only when its device
    * key is stored, and every other mode returns false.
    */
   public boolean isSynchFavourited() {
       return ((synchMode == SYNCH_BLUETOOTH && (alreadyFavedBT(deviceNameBT, deviceAddressBT))) ||
       (synchMode == SYNCH_WIRELESS));
    }
   public boolean isSynchAlreadyInFavourites_() {
       return false;
   }
   /**
    * Returns an initiliazed instance of cmdRemoveFav component.
    * @return the initialized component instance
    */
   public Command getCmdRemoveFav() {
        if (cmdRemoveFav == null) {
            cmdRemoveFav = new Command("Remove fav", "Remove favourite synch method", Command.CANCEL, 0);
        }
        return cmdRemoveFav;
    }


   /**
    * Returns an initiliazed instance of sendReport component.
    * @return the initialized component instance
    */
    public Command getSendReport() {
        if (sendReport == null) {
            sendReport = new Command("Send report", Command.SCREEN, 0);
        }
        return sendReport;
    }


    /**
     * Returns an initiliazed instance of backCommand1 component.
     * @return the initialized component instance
     */
    public Command getBackCommand1() {
        if (backCommand1 == null) {
            backCommand1 = new Command("Back", Command.BACK, 0);
        }
        return backCommand1;
    }


    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay () {
        // Display.getDisplay returns the display tied to this MIDlet.
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // The card stores are closed first. The display is then cleared, destroyApp saves the
        // parameters, and notifyDestroyed tells the platform the MIDlet has ended.
        CardStore.closeAllStores();
        switchDisplayable(null, null);
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // After a pause, startApp calls only resumeMIDlet, which does nothing, so the screen in
        // use stays and startup is not run twice.
        if (midletPaused) {
            resumeMIDlet ();
        }
        else {
            initialize ();
            startMIDlet ();
        }
        midletPaused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        // Only records the pause. Nothing is saved or stopped here.
        midletPaused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
        // Saves the parameters whether exitMIDlet or the platform calls this.
        System.out.println("Saving PARAMS now!");
        generalParam.saveParam();

    }

    /**
     * Copies the settings form into generalParam and saves it. The item fields are used directly,
     * so getSettingsForm must have built them first; both callers are settings-form paths. Start
     * modes map to single bits: Reading 4, Translation 1, Recognition 8, Dictation 16. If no start
     * row is selected, the old start mode stays.
     */
    public void saveTrainingSettings() {
        // --Save settings--
        if (startMode.isSelected(0)) generalParam.startTrainingMode = 4;
        else if (startMode.isSelected(1)) generalParam.startTrainingMode = 1;
        else if (startMode.isSelected(2)) generalParam.startTrainingMode = 8;
        else if (startMode.isSelected(3)) generalParam.startTrainingMode = 16;
        // Master training modes, as a set of bits
        int mMode = 0;
        // The master modes are summed as a bit set using the same bit values. For example, ticking
        // Reading and Dictation gives 4 + 16 = 20, and ticking nothing gives 0.
        if (masterMode.isSelected(0)) mMode+=4;
        if (masterMode.isSelected(1)) mMode++;
        if (masterMode.isSelected(2)) mMode+=8;
        if (masterMode.isSelected(3)) mMode+=16;
        System.out.println("Master training mode was "+generalParam.masterTrainingMode+
                " but now it will be "+mMode);
        // The old and new values are printed before the change so that both can be compared in the
        // log.
        generalParam.masterTrainingMode = mMode;

        // Save audio and credentials
        generalParam.voiceLevel = voiceLevel.getValue();

        // The credentials are saved together with the training settings, so a changed username
        // takes effect here.
        generalParam.uname = unameTS.getString();
        generalParam.pw = pwTS.getString();

        // Now save info relative to number of active cards at a time
        switch (minActiveChoice.getSelectedIndex()) {
            // getSelectedIndex returns -1 when nothing is selected, and the default then stores
            // 20.
            case 0: generalParam.numDesiredActive = 10; break;
            case 1: generalParam.numDesiredActive = 20; break;
            case 2: generalParam.numDesiredActive = 30; break;
            case 3: generalParam.numDesiredActive = 50; break;
            default: generalParam.numDesiredActive = 20; break;
        }
        // get selected: learning condition
        switch (lcChoice.getSelectedIndex()) {
            // With no selection the learned condition stays as it was. Rows 0 to 2 store 1, 2 and
            // 4, matching getLearningConditionChoice.
            case 0: generalParam.learnedCondition = 1; break;
            case 1: generalParam.learnedCondition = 2; break;
            case 2: generalParam.learnedCondition = 4; break;
            default: break;
        }
        // Setting the normal state before saving means a first-run or post-update state is not
        // kept once settings are saved.
        generalParam.state = generalParam.stateNormal; // set up to save!
        System.out.println("Saved training settings, now saving params!");
        generalParam.saveParam();
    }

}
