/*
 * A form item that draws one flash card's content, a toolbar of icon buttons across its top and a
 * row of per-mode statistics tiles below the content, and turns key, traverse and pointer input
 * into a selected button or tile. loadFromCard, or loadCardExamples for the examples pane, first
 * clears the buttons, content and stats lists and then refills them from a card and picks a
 * starting selection. paint lays out all three lists on every call and records hit rectangles that
 * the pointer handlers test. Input changes selectedControlArea and location, and where an action
 * should fire it sets takeAction and calls notifyStateChanged. doButton then reads that selection
 * through getState and getControlArea and acts on it. Scrolling moves desiredScrollAmount, and
 * paint eases scrollAmount toward it while a PaintMe thread keeps requesting repaints.
 */
package com.quanetia;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Each instance is an item appended to a Form; the examples pane is a second instance kept in the
 * static examplesView and linked back to its opener through cardView.
 */
public class CardView extends CustomItem  {

	/**
	 * myViewMode holds one of these; loadFromCard sets training or list from its argument, and
	 * loadCardExamples sets examples; neither load method assigns the statistics value.
	 */
	public static final short cardViewModeTraining = 0;
	public static final short cardViewModeList = 1;
	public static final short cardViewModeStatistics = 2;
	public static final short cardViewModeExamples = 3;
	/**
	 * CT_ALIGN_LEFT keeps the word positions from placeText; any other value sends them through
	 * realignText, which centres each line.
	 */
	public static final short CT_ALIGN_LEFT = 0;
	public static final short CT_ALIGN_CENTRE = 1;
	public short myViewMode;
	/**
	 * loadFromCard sets -1 here unless the view is training, so the switch statements on this
	 * field in showMore and the answer handlers then match no case.
	 */
	short myTrainingMode; // 0=translation, 2=reading, 3=recognition, 4=dictation
	/**
	 * Passed to CardUtils.chooseTrainingModeForCard and kept so that nextCard can reload with the
	 * same starting preference.
	 */
	short myStartTrainingMode;
	/**
	 * These three flags record which card parts are already in content; the add methods set them
	 * and showMore reads them to choose the next part.
	 */
	private boolean showingPinyin;
	private boolean showingChinese;
	private boolean showingTranslation;
	/**
	 * True while the form holds examplesView instead of this item; closeExamples acts only while
	 * it is set.
	 */
	public boolean showingExamples;
	/**
	 * paint returns at once while this is true, so it draws nothing from lists that loadFromCard
	 * is rebuilding.
	 */
	private boolean loading = false;
	private Form parent;
	/**
	 * On the examples instance this points back to the card view that opened it, so its Back
	 * button can call closeExamples there.
	 */
	private CardView cardView;
	/**
	 * Created by the first card that has examples and reused by every CardView after that.
	 */
	public static CardView examplesView; // Caution - if this is used recursively it'll get messed up!  

	/**
	 * Appended in place of any image that could not be loaded, and once in the examples pane when
	 * an example lacks either image.
	 */
	private static String viewErrorSynchIncomplete = "[Image not on phone - please update your cards now to fetch it!]";
    /**
     * Created by paint the first time a scroll has to animate; stopped when the scroll settles and
     * before an image part is added.
     */
    public PaintMe painter;
    Card myCard;
    Form myForm;


    /**
     * One tile per training mode; loadFromCard refreshes their counts for each card and re-adds
     * them in the order reading, recognition, translation, dictation, which is the order the
     * SEL_MODES locations index.
     */
    CardStatistics translationStats = new CardStatistics(Card.trainingModeTranslation, "Translation", "Tr", 15, 0,0);
    CardStatistics readingStats = new CardStatistics(Card.trainingModeReading, "Reading", "Ch", 15, 0,0);
    CardStatistics dictationStats = new CardStatistics(Card.trainingModeDictation, "Dictation", "Di", 15, 0,0);
    CardStatistics recognitionStats = new CardStatistics(Card.trainingModeRecognition, "Recognition", "Rc", 15, 0,0);

            
    private boolean pointerDown = false;
    /**
     * Rebuilt during paint with the stats tiles first and the toolbar buttons after; the pointer
     * handlers scan the whole list, so when rectangles overlap the last match wins.
     */
    private Vector buttonRects;
    /**
     * Location and area hit by the last press, -1 when nothing was hit; a release fires only when
     * it hits the same pair.
     */
    private int pressedButton = -1;
    private int pressedArea = -1;
    /**
     * Y of the last press or drag point in the content area, or -1 when the press landed on a
     * button or tile, in which case dragging does not scroll.
     */
    private int pointerDownAt = -1;
    
    /**
     * Shared by all instances and filled once; keyed by button ID, plus BTN_BLANK and
     * BTN_BLANK_SEL for the two backgrounds.
     */
    private static Hashtable buttonImages;
    private Image imgToolbarShadow;
    private Vector stats;
    private Vector content;
    int pinyinHeight = 0;
    int chineseHeight = 0;
    
    public static final int SEL_BUTTONS = 0;
    public static final int SEL_MODES = 1;
    /**
     * Together with location this defines the selection: location is an index into buttons in the
     * buttons area and an index into stats in the modes area.
     */
    private int selectedControlArea; // 0=buttons, 1=training modes
    
    /**
     * Outcome flags for the code that handles the state change: doButton resets five of them
     * before acting, loadFromCard resets four, and userWasRight sets the last two.
     */
    public boolean justPlayedSound;
    public boolean userWillLearnCard;
    public boolean userWillDeleteCard;
    public boolean userWillDismiss;
    public boolean userJustLearnedCard;
    public boolean cardWasOnLastPass;
    
    private boolean textOnlyMode;
    /**
     * The toolbar block in paint runs only while this is true.
     */
    private boolean redrawButtons;
    /**
     * Static, so the latest loadButtonImages call sets the button size for every instance;
     * toolbarHeight is likewise shared and recomputed on each paint.
     */
    private static int buttonWidth;
    private static int buttonGap;
    private static int toolbarHeight;
    
    /**
     * scrollAmount is the offset currently drawn and desiredScrollAmount the target; input moves
     * only the target. scrollMax is computed in paint, so the clamps in the input handlers use the
     * value from the last paint.
     */
    public int scrollAmount;
    public int desiredScrollAmount;
    public int scrollMax;
    private String previousTrans = "";
    /**
     * Captions are keyed by button ID while buttons keeps IDs in insertion order; a button's index
     * in the stack is its toolbar position and the location used when it is selected.
     */
    private Hashtable buttonCaptions;
    private Stack buttons;

    private static final int IN = 1;
    private static final int OUT = 0;

    private int location;
    private int actualWidth;
    private int actualHight;
    /**
     * Bit mask set to 0x1f; paint draws the toolbar only while it is positive, and checkLocation
     * reads its bits.
     */
    private int mode;
    private int defaultStatus;
    /**
     * Set by input that should fire the selection and consumed once by getTakeAction; getState
     * also clears it.
     */
    private boolean takeAction;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
    Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
    Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Used for text between square brackets in placeText.
     */
    private static Font underlineFont = Font.getFont(Font.FACE_SYSTEM,
    Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    
    private int counter;
    
    /**
     * Read here to size the item from the height of the current displayable.
     */
    public static trainChinese midlet;

    /**
     * Toolbar button IDs; they are also the keys into buttonImages and buttonCaptions and the
     * values getState returns in the buttons area.
     */
    public static final int BTN_LISTEN = 0;
    public static final int BTN_WRONG = 1;
    public static final int BTN_HINT = 2;
    public static final int BTN_RIGHT = 3;
    public static final int BTN_EXAMPLES = 4;
    public static final int BTN_DELETE = 5;
    public static final int BTN_LEARNED = 6;
    public static final int BTN_CLOSE_VIEW = 7;

    /**
     * Keys for the unselected and selected button backgrounds, set apart from the button IDs so
     * the table entries do not collide.
     */
    public static final int BTN_BLANK = 99;
    public static final int BTN_BLANK_SEL = 100;
    
    /**
     * Starts with empty lists and the buttons area selected; buttons itself stays null until
     * clearButtons runs, which both load methods do first.
     */
    public CardView() {
        super(null);
        
        showingExamples = false;
    	counter = 0;
		mode = 0x1f;
		location = 0;
		defaultStatus = 0;
		selectedControlArea = SEL_BUTTONS;
		stats = new Vector(); 
		content = new Vector();
		buttonRects = new Vector();
		pressedArea = -1;
		pressedButton = -1;
		scrollAmount = 0;
		desiredScrollAmount = 0;
        painter = null;
        redrawButtons = true;
        setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_VEXPAND | Item.LAYOUT_NEWLINE_AFTER);
        userJustLearnedCard = false;
        // Sizes the toolbar from the screen width and loads the shared images on the first
        // construction.
        loadButtonImages(generalParam.screenWidth);
    }

    
    /**
     * Appends the card's Chinese image, or the placeholder line when it cannot be loaded.
     */
    public void addChinese() {
		showingChinese = true;
        // Stops the smooth-scroll repaint loop before content grows.
        if (painter != null && painter.painting) painter.stop();
        Image img = CardStore.loadMediaPNG(myCard.pngChinStore, myCard.pngChinRsId);
        // addContent has already appended the placeholder by the time it returns false; the stored
        // size is then zeroed and the card saved.
        if (!addContent(img)) if (myCard.pngChineseSize > 0) {
            // Note that we only handle PNG images, no TXT second fallback (as with pinyin, etc)
            myCard.pngChineseSize = 0;
            CardStore.saveCard(myCard, true); // make sure we only try loading the image once
        }
    }
    /**
     * Translation is plain text, so nothing can fail to load; a null transl adds nothing.
     */
    public void addTranslation() {
		showingTranslation = true;
		addContent(myCard.transl);
    }
    public void addPinyin() {
		showingPinyin = true;
        if (painter != null && painter.painting) painter.stop();
        // Same fallback as addChinese: a failed load leaves the placeholder text and zeroes the
        // stored pinyin size.
        Image img = CardStore.loadMediaPNG(myCard.pngPinyinStore, myCard.pngPinyinRsId);
        if (!addContent(img)) if (myCard.pngPinyinSize > 0) {
            myCard.pngPinyinSize = 0;
            CardStore.saveCard(myCard, true); // make sure we only try loading the image once
        }
    }

    /**
     * Fills this instance with each example of the card as Chinese image, pinyin image,
     * translation text and a gap, under a single Back button.
     */
    public void loadCardExamples(Card card, Form form) {
    	clearStats();
    	clearButtons();
		clearContent();
		myCard = card;
		myViewMode = cardViewModeExamples;
        form.setTitle("Examples");
        addButton(BTN_CLOSE_VIEW, "Back");
        Enumeration exampleIDs;
        // The cast below expects each element of this vector to be an Integer example ID.
        Vector exampleIDsVector = generalParam.getArray(myCard.listExampleIDs,",");
        exampleIDs = exampleIDsVector.elements();
        Example ex;
        while (exampleIDs.hasMoreElements()) {
        	ex = CardStore.retrieveExample(((Integer)exampleIDs.nextElement()).intValue());
        	// An example missing from the store or lacking either image ends the listing with one
        	// placeholder line; examples already added stay.
        	if (ex != null && ex.pngChinSize > 0 && ex.pngPinyinSize > 0) {
            	try {
            		Image c;
	        		c = CardStore.loadMediaPNG(ex.pngChinStore, ex.pngChinRsId);
	        		if (!addContent(c)) if (ex.pngChinSize > 0) {
	        			// Note that we only handle PNG images, no TXT second fallback (as with pinyin, etc)
	        			ex.pngChinSize = 0;
	        			CardStore.saveExample(ex, true); // make sure we only try loading the image once
	        		}
	        		c = CardStore.loadMediaPNG(ex.pngPinyinStore, ex.pngPinyinRsId);
	        		if (!addContent(c)) if (ex.pngPinyinSize > 0) {
	        			ex.pngPinyinSize = 0;
	        			CardStore.saveExample(ex, true); // make sure we only try loading the image once
	        		}
	        		addContent(ex.transl);
	            	addContentGap();
	        	} catch (Exception e1) {
	        		// Any failure while loading an example adds a debug line with its translation
	        		// and record IDs, and the loop then goes on to the next ID.
	        		addContent("'" + ex.transl + "' c=" + ex.pngChinRsId + " p=" + ex.pngPinyinRsId + " " + e1 + " " + e1.getMessage());
	        	}
        	} else {
        		addContent(viewErrorSynchIncomplete);
        		break;
        	}
        }
    }
    
    /**
     * Called on the card view, not the examples instance: it makes this item the form's only item
     * again and restores the title.
     */
    public void closeExamples() {
		if (showingExamples && examplesView != null) {
		    if (myViewMode == cardViewModeTraining) {
		        myForm.setTitle(CardUtils.stringFromTrainingMode(myTrainingMode));
		    } else {
		        myForm.setTitle("Card");
		    }
	        System.out.println("!!! Closing examples !!!");
	        myForm.deleteAll();
	        myForm.append(this);
	        showingExamples = false;
		}
    }
    
    public void delayedLoadFromCard(int delay, Card card, short viewMode, short startTrainingMode, Form form) {
    }
    
    /**
     * Resets per-card state, rebuilds stats, buttons and content for the given card and view mode,
     * plays audio for the audio modes and sets the first selection.
     */
    public void loadFromCard(Card card, short viewMode, short startTrainingMode, Form form) {
    	loading = true;

    	justPlayedSound = false;
    	userWillDeleteCard = false;
    	userWillLearnCard = false;
    	userWillDismiss = false;
        System.out.println("Loading from card...");
    	showingExamples = false;
    	myCard = card;
    	myViewMode = viewMode;
    	myStartTrainingMode = startTrainingMode;
    	myForm = form;
		scrollAmount = 0;
		desiredScrollAmount = 0;
    	System.out.println("Will load card.");
        clearButtons();
    	clearContent();
    	clearStats();

    	// A null card means nothing is left to show: one message line is chosen by whether
    	// CardStore.numCardsInRS(99) returns zero, and no buttons or stats are added, so the
    	// toolbar has zero height.
    	if (myCard == null) {
            myForm.setTitle("No more cards.");
            if (CardStore.numCardsInRS(99) == 0) {
            	addContent("You need to get some training cards for your phone. \n[Please synch!]");
            } else {
            	addContent("Well done - you've learned all the cards on your phone. \n[Please synch to get more!]");
            }
            System.out.println("No more cards!");  
            showingChinese = false;
            showingPinyin = false;
            showingTranslation = false;
            loading = false;
            repaint();
    		return;
    	}
		
    	boolean willPlayAudio = false;
    	// Stays -1 in list mode, where every part is shown and no mode is trained.
    	myTrainingMode = -1;
    	if (myViewMode == cardViewModeList) {
    		showingPinyin = true;
    		showingChinese = true;
    		showingTranslation = true;
    		willPlayAudio = false;
            myForm.setTitle("Card");
    	} else if (myViewMode == cardViewModeTraining) {
            myTrainingMode = CardUtils.chooseTrainingModeForCard(myCard, myStartTrainingMode);
			showingPinyin = false;
			showingChinese = false;
			showingTranslation = false;
			willPlayAudio = false;
            myForm.setTitle(CardUtils.stringFromTrainingMode(myTrainingMode));
            // Audio modes start with nothing shown.
            switch (myTrainingMode) {
            case Card.trainingModeTranslation:
            	showingTranslation = true;
    			break;
            case Card.trainingModeReading:
            	showingChinese = true;
    			break;
            case Card.trainingModeRecognition:
    			willPlayAudio = true;
    			break;
            case Card.trainingModeDictation:
    			willPlayAudio = true;
    			break;
    		}
    		boolean readingLearned      		= CardUtils.isCardLearned(myCard, Card.trainingModeReading, generalParam.learnedCondition);
    		boolean recognitionLearned  		= CardUtils.isCardLearned(myCard, Card.trainingModeRecognition, generalParam.learnedCondition);
    		boolean dictationLearned    		= CardUtils.isCardLearned(myCard, Card.trainingModeDictation, generalParam.learnedCondition);
    		boolean translationLearned  		= CardUtils.isCardLearned(myCard, Card.trainingModeTranslation, generalParam.learnedCondition);
    		
    		// Each tile gets its right and wrong counters and its learned state; the last argument
    		// marks the tile of the mode being trained.
    		readingStats.setRightWrongLearnedCurrent(myCard.nCR, myCard.nCW, readingLearned,myTrainingMode == Card.trainingModeReading);
    		addStats(readingStats);
    		recognitionStats.setRightWrongLearnedCurrent(myCard.nAR, myCard.nAW, recognitionLearned,myTrainingMode == Card.trainingModeRecognition);                      
    		addStats(recognitionStats);
    		translationStats.setRightWrongLearnedCurrent(myCard.nTR, myCard.nTW, translationLearned,myTrainingMode == Card.trainingModeTranslation);                      
    		addStats(translationStats);
    		dictationStats.setRightWrongLearnedCurrent(myCard.nDR, myCard.nDW, dictationLearned,myTrainingMode == Card.trainingModeDictation);                      
    		addStats(dictationStats);
    		
    		// Enabled state is applied after addStats because addStats disables every tile it
    		// adds.
    		readingStats.setEnabled(CardUtils.trainingModeIsUsedByCard(myCard, Card.trainingModeReading));
    		recognitionStats.setEnabled(CardUtils.trainingModeIsUsedByCard(myCard, Card.trainingModeRecognition));
    		translationStats.setEnabled(CardUtils.trainingModeIsUsedByCard(myCard, Card.trainingModeTranslation));
    		dictationStats.setEnabled(CardUtils.trainingModeIsUsedByCard(myCard, Card.trainingModeDictation));
    	}
		loading = false;
        // Listen appears only when the card has an audio record ID; playback itself is gated on
        // audioSize.
        if (myCard.audioRSId > CardStore.NO_RECORD) addButton(BTN_LISTEN, "Listen");
        if (myViewMode == cardViewModeTraining) {
            addButton(BTN_WRONG, "Don't know");
            addButton(BTN_HINT, "Hint");
            int needKnows = CardUtils.requiredKnowsForPass(myCard, myTrainingMode, generalParam.learnedCondition);
            addButton(BTN_RIGHT, "I know this (-" + needKnows + ")");
        }
        // Examples appear only when listExampleIDs is longer than two characters; the shared
        // examples view is created once and pointed back at this view.
        if (myCard.listExampleIDs.length() > 2) {
            addButton(BTN_EXAMPLES, "Examples");
            if (examplesView == null) {
            	examplesView = new CardView();
            }
            examplesView.cardView = this;
        }
        if (myViewMode == cardViewModeList) {
	        addButton(BTN_LEARNED, "Set as learned");
	        addButton(BTN_DELETE, "Delete");
	        addButton(BTN_CLOSE_VIEW, "Back");
        }
		// Parts are added in the order Chinese, pinyin, translation, so list mode shows all three
		// in that sequence.
		if (showingChinese) addChinese();
		if (showingPinyin) addPinyin();
		if (showingTranslation) addTranslation();
        if (willPlayAudio) {
        	if (myCard.audioSize > 0) {
        		justPlayedSound = true;
        		AudioManager.playCard(myCard);
        	} else {
        		// no audio available, show the pinyin instead
        		addPinyin();
        	}
        }
        // Training starts on Hint; the other modes start on Back.
        if (myViewMode == cardViewModeTraining) {
        	selectButton(BTN_HINT);
        } else {
        	selectButton(BTN_CLOSE_VIEW);
        }
		repaint();
    }
    
    /**
     * Keeps the view mode, start mode and form, so training continues in the same setup; a null
     * next card shows the end-of-cards message.
     */
    public void nextCard() {
    	// loads the next valid card after the current one
    	loadFromCard(CardStore.retrieveNextValidCard(myCard), myViewMode, myStartTrainingMode, myForm);
    }
    
    /**
     * Reveals one more part per call in a fixed order for each training mode; once every part its
     * order names is shown, further calls only repaint.
     */
    public void showMore() {
		// Nothing more to add once all three parts are showing.
		if (showingChinese && showingPinyin && showingTranslation) return;
        switch (myTrainingMode) {
        case Card.trainingModeTranslation:
        	if (!showingChinese) { addChinese(); }
        	else if (!showingPinyin) { addPinyin(); }
        	
            break;
            
        case Card.trainingModeReading:
        	if (!showingPinyin) { addPinyin(); }
        	else if (!showingTranslation) { addTranslation(); }
        	
            break;
        case Card.trainingModeRecognition:
        	if (!showingPinyin) { addPinyin(); }
        	else if (!showingChinese) { addChinese(); }
        	else if (!showingTranslation) { addTranslation(); }
        	
        	break;
        case Card.trainingModeDictation:
        	if (!showingPinyin) { addPinyin(); }
        	else if (!showingTranslation) { addTranslation(); }
        	else if (!showingChinese) { addChinese(); }
        	break;
        }
        repaint();
    }
    
    
    /**
     * Counts a wrong answer for the current mode, stamps and saves the card, then loads the next
     * card.
     */
    public void userWasWrong() {
  		switch (myTrainingMode) {
  		case Card.trainingModeTranslation: myCard.nTW++; break;
  		case Card.trainingModeReading: myCard.nCW++; break;
  		case Card.trainingModeRecognition: myCard.nAW++; break;
  		case Card.trainingModeDictation: myCard.nDW++; break;
  		}
        myCard.lastModified = System.currentTimeMillis();
        CardStore.saveCard(myCard, true); // save to store
        nextCard();
    }
    
    /**
     * Counts a right answer for the current mode; if that makes the mode learned it also raises
     * that mode's pass counter, and if the whole card is then learned it hands the card to
     * CardStore.cardLearned and sets the outcome flags, before saving and moving on.
     */
    public void userWasRight() {

        // Cleared first so the flags describe only this answer.
        userJustLearnedCard = false;
        cardWasOnLastPass = false;

        switch (myTrainingMode) {
        case Card.trainingModeTranslation: myCard.nTR++; break;
        case Card.trainingModeReading: myCard.nCR++; break;
        case Card.trainingModeRecognition: myCard.nAR++; break;
        case Card.trainingModeDictation: myCard.nDR++; break;
		}
      	// Checked after the increment, so the answer that reaches the threshold counts toward it.
      	boolean cardLearned = CardUtils.isCardLearned(myCard, myTrainingMode, generalParam.learnedCondition);
       	if (cardLearned) {
            System.out.println("PASSED IN MODE " + CardUtils.stringFromTrainingMode(myTrainingMode));
		    switch (myTrainingMode) {
		    case Card.trainingModeTranslation: myCard.tTR++; break;
		    case Card.trainingModeReading: myCard.tCR++; break;
		    case Card.trainingModeRecognition: myCard.tAR++; break;
		    case Card.trainingModeDictation: myCard.tDR++; break;
			}
            if (CardUtils.isCardCompletelyLearned(myCard)) {
                System.out.println("User has FULLY learned this card!");
        		CardStore.cardLearned(myCard, false);
        		userJustLearnedCard = true;
                // True only when the fully learned card has sleepingDays of 0.
                cardWasOnLastPass = myCard.sleepingDays == 0;
            }
        }
        
        myCard.lastModified = System.currentTimeMillis();
        CardStore.saveCard(myCard, true); // save to store
        
        nextCard();
    }
    
    /**
     * Acts on the current selection: in the buttons area on the selected button ID, in the modes
     * area by toggling the selected tile.
     */
    public void doButton() {
        // An empty toolbar returns here, so a mode tile cannot be toggled either while there are
        // no buttons.
        if (buttons.size() == 0) return;
        // getState maps a toolbar location to its button ID; in the modes area it returns the raw
        // tile index.
        int selectedButton = getState();
        int selectedControlArea = getControlArea();
        justPlayedSound = false;
        userWillLearnCard = false;
        userWillDeleteCard = false;
        userJustLearnedCard = false;
        userWillDismiss = false;
        if (selectedControlArea == SEL_BUTTONS) {
            switch (selectedButton) {
            case BTN_LISTEN: // Listen To Card
    			if (myCard.audioSize > 0) {
    				AudioManager.playCard(myCard);
    				justPlayedSound = true;
    			}
                break;
            case BTN_WRONG: // FAIL
                userWasWrong();
                break;
            case BTN_HINT:
                showMore();
                break;
            case BTN_RIGHT:
                userWasRight();
                break;
                
            // Swaps the form's contents for the shared examples view and loads this card's
            // examples into it.
            case BTN_EXAMPLES:
            {
            	showingExamples = true;
            	examplesView.cardView = this;
            	myForm.deleteAll();
            	myForm.append(examplesView);
            	examplesView.loadCardExamples(myCard, myForm);
                break;
            }

            // Only raises a flag; this method deletes nothing.
            case BTN_DELETE:
                System.out.println("User will delete card");
                userWillDeleteCard = true;
                break;

            case BTN_LEARNED:
                System.out.println("User will learn card");
                userWillLearnCard = true;
                break;

                
            // On the examples instance Back restores the opening view; in list mode it raises
            // userWillDismiss.
            case BTN_CLOSE_VIEW:
            	if (myViewMode == cardViewModeExamples) {
            		cardView.closeExamples();
            	} else if (myViewMode == cardViewModeList) {
                    userWillDismiss = true;
            	}
                break;
            }
            
        } else if (selectedControlArea == SEL_MODES) {
        	// toggle stat
        	if (selectedButton > -1 && stats.size() > selectedButton && !((CardStatistics)stats.elementAt(selectedButton)).learned) { 
        		// only toggle stat if it's not learned already - the user can't get rid of the modes that are learned
        		System.out.println("Changing modes...");
        		toggleStat(selectedButton);
        		// Rebuilds the card's mode mask from the tiles, counting translation 1, reading 4,
        		// recognition 8 and dictation 16; with translation and dictation on, the mask is 1
        		// + 16 = 17.
        		short newMode = 0;
        		if(translationStats.isEnabled())newMode++;
        		if(readingStats.isEnabled())newMode += 4;
        		if(recognitionStats.isEnabled())newMode += 8;
        		if(dictationStats.isEnabled())newMode += 16;
        		System.out.println("Old mode: " + myCard.tmd + ", new mode: " + newMode);
        		if (newMode > 0) { // never let the user set the mode to NONE
        			myCard.tmd = newMode;
        			CardStore.saveCard(myCard, true);
        		} else {
        			System.out.println("We can't let the user disable all the training modes!");
            		// Toggling the same tile again restores it, so the card keeps at least one
            		// mode.
            		toggleStat(selectedButton);
        		}
        	}
        }
    }
    
    public void clearStats() {
    	if (stats != null) stats.removeAllElements();
		scrollAmount = 0;
		desiredScrollAmount = 0;
    }
    
    /**
     * Each tile is disabled as it is added; loadFromCard sets the enabled state afterwards.
     */
    public void addStats(CardStatistics stat) {
    	if (stats != null) {
    		stat.disable();
    		stats.addElement(stat);
    	}
    }
    
    /**
     * An out-of-range index changes nothing, but the item still repaints.
     */
    public void toggleStat(int index) {
    	if (stats.size() > index) 
    		((CardStatistics)stats.elementAt(index)).toggle();
    	repaint();
    }
    
    /**
     * A fixed 20-pixel blank entry that separates examples.
     */
    public void addContentGap() {
    	content.addElement(new CardView.ContentItem());
    }
    
    /**
     * Returns true when the image was appended; on null it appends the placeholder text and
     * returns false, which the callers use to zero the stored size.
     */
    public boolean addContent(Image image) {
		// Copies the current offset into the target, which ends any scroll still in progress.
		desiredScrollAmount = scrollAmount;
    	if (image != null) {
    		content.addElement(new CardView.ContentItem(image));
    		return true;
    	} else {
        	addContent(viewErrorSynchIncomplete);
    	}
    	return false;
    }
    
    public void addContent(String text) {
    	addContent(text, CardView.CT_ALIGN_CENTRE);
    }
    /**
     * Null text is ignored, so callers may pass fields that are not set.
     */
    public void addContent(String text, short alignment) {
    	if (text != null) {
    		content.addElement(new CardView.ContentItem(text, alignment));
    	}
    }
    /**
     * A statistics panel always takes 180 pixels of height.
     */
    public void addContent(AllStatistics stats) {
    	if (stats != null) {
    		content.addElement(new CardView.ContentItem(stats));
    	}
    }
    public void clearContent() {
    	content.removeAllElements();
		scrollAmount = 0;
		desiredScrollAmount = 0;
    }
    /**
     * Selects by toolbar position, not by button ID, and returns the selection to the buttons
     * area.
     */
    public void setStatus(int status) {
        selectedControlArea = SEL_BUTTONS;
		location = status;
        redrawButtons = true;
		repaint();
	}
    
    /**
     * Replaces both collections with new empty ones, so buttons is non-null from here on.
     */
    public void clearButtons() {
    	if (buttons != null) buttons.removeAllElements();
    	if (buttonCaptions != null) buttonCaptions.clear();
    	buttons = null;
    	buttonCaptions = null;
        buttons = new Stack();
        buttonCaptions = new Hashtable(6);
    }
    
    public void selectButton(int ID) {
    	// moves the selection to the button with the given ID
  		Enumeration e = buttons.elements();
  		int loop = 0;
  		int thisID;
  		while (e.hasMoreElements()) {
  			thisID = ((Integer)e.nextElement()).intValue();
  			if (loop > buttons.size() || thisID==ID) break;
  			loop++;
  		}
        selectedControlArea = SEL_BUTTONS;
  		location = loop;
    }
    
    /**
     * Removes the first occurrence of the ID from the order; its caption stays in buttonCaptions.
     */
    public void removeButton(int ID) {
    	buttons.removeElement(new Integer(ID));
    }
    
    /**
     * Appends the button at the right end of the toolbar.
     */
    public void addButton(int ID, String caption) {
    	buttons.push(new Integer(ID));
    	buttonCaptions.put(new Integer(ID), caption);
    	redrawButtons = true;
    }
    
    /**
     * Height follows the current displayable: 20 pixels less for the minimum, 5 less for the
     * preferred; widths follow generalParam.screenWidth.
     */
    protected int getMinContentHeight() {
        return midlet.getDisplay().getCurrent().getHeight() - 20;
    }

    protected int getPrefContentHeight(int width) {
        return midlet.getDisplay().getCurrent().getHeight() - 5;
    }

    protected int getMinContentWidth() {
        return generalParam.screenWidth - 10;
    }
    

    protected int getPrefContentWidth(int height) {
        return generalParam.screenWidth;
    }

    public int getContentCount() {
    	return content.size();
    }
    
    /**
     * Splits on every occurrence of the separator and keeps empty pieces; "a  b" split on " "
     * gives "a", "" and "b", and a string without the separator gives one element.
     */
    private String[] split(String original, String separator) {
        Vector nodes = new Vector();
        // Parse nodes into vector
        int index = original.indexOf(separator);
        while(index>=0) {
            nodes.addElement( original.substring(0, index) );
            original = original.substring(index+separator.length());
            index = original.indexOf(separator);
        }
        // Get the last node
        nodes.addElement( original );

        // Create split string array
        String[] result = new String[ nodes.size() ];
        if( nodes.size()>0 ) {
            for(int loop=0; loop<nodes.size(); loop++)  {
                result[loop] = (String)nodes.elementAt(loop);
            }
        }
        return result;
    }

    /**
     * Draws the track and a thumb one fifth of its height, centred at position/max of the track
     * and clamped inside it; with sHeight 200, position 50 and max 100 the thumb is 40 high and
     * starts at 100 - 20 = 80.
     */
    private void drawScrollbar(Graphics g, int position, int max, int left, int top, int sWidth, int sHeight) {
    	if (scrollMax < 1) return;
        g.setColor(140,160,180);
        g.fillRect(left, top, sWidth, sHeight);
        g.setColor(80,100,120);
        int smartHeight = sHeight/5;
        int sP = (sHeight*position/max) - smartHeight/2;
        if (sP < 0) sP = 0;
        if (sP + smartHeight > sHeight) sP = sHeight - smartHeight;
        g.fillRect(left, top + sP, sWidth, smartHeight);
        
    }


     /**
      * Replaces every occurrence, scanning only the text after each replacement so the inserted
      * text is not searched again; replace("a]b", "]", "] ") gives "a] b".
      */
     public static final String replace(String text,
                                        String searchString,
                                        String replacementString) {
         StringBuffer sBuffer = new StringBuffer();
         int pos = 0;
         while ((pos = text.indexOf(searchString)) != -1) {
             sBuffer.append(text.substring(0, pos) + replacementString);
             text = text.substring(pos + searchString.length());
         }
         sBuffer.append(text);
         return sBuffer.toString();
     }
     
     /**
      * Screens 220 pixels or wider get 40-pixel buttons with 4-pixel gaps, narrower ones 26 and 2;
      * the sizes are set on every call, but images load only while the shared table is empty.
      */
     public void loadButtonImages(int w) {
    	 boolean bigButtons = (w >= 220);
    	 buttonWidth = bigButtons ? 40 : 26;
         buttonGap = bigButtons ? 4 : 2;

         if (buttonImages == null || buttonImages.size() == 0) {
             try {
            	 buttonImages = new Hashtable(6);
                 if (bigButtons) {
                     buttonWidth = 40;
	            	 buttonImages.put(new Integer(BTN_BLANK), Image.createImage("/btn-large.png"));
                     buttonImages.put(new Integer(BTN_BLANK_SEL), Image.createImage("/btn-large-sel.png"));
                              	 
                 } else {
                     buttonWidth = 26;
	            	 buttonImages.put(new Integer(BTN_BLANK), Image.createImage("/btn-medium.png"));
                     buttonImages.put(new Integer(BTN_BLANK_SEL), Image.createImage("/btn-medium-sel.png"));
                              	 
                 }
	        	 // Icons are the same for both sizes; only the backgrounds differ.
	        	 buttonImages.put(new Integer(BTN_LISTEN), Image.createImage("/audio.png"));
	        	 buttonImages.put(new Integer(BTN_RIGHT), Image.createImage("/ledgreen.png"));
	        	 buttonImages.put(new Integer(BTN_WRONG), Image.createImage("/ledred.png"));
	        	 buttonImages.put(new Integer(BTN_HINT), Image.createImage("/ledyellow.png"));
	        	 buttonImages.put(new Integer(BTN_EXAMPLES), Image.createImage("/book.png"));
	        	 buttonImages.put(new Integer(BTN_DELETE), Image.createImage("/deletecard.png"));
	        	 buttonImages.put(new Integer(BTN_LEARNED), Image.createImage("/learned.png"));	        	 
	        	 buttonImages.put(new Integer(BTN_CLOSE_VIEW), Image.createImage("/back.png"));
	         } catch (IOException ioe) {  }
         }
     }
     
    /**
     * Lays out content, then stats tiles, then scrollbar, shadow and toolbar, and finally starts
     * or stops the repaint thread depending on whether the scroll has settled.
     */
    protected void paint(Graphics g, int w, int h) {
    	if (loading) return;
    	// Hit rectangles are rebuilt on every paint, so a press tests what was last drawn.
    	if (buttonRects != null) buttonRects.removeAllElements();
    	// Halves the remaining distance on each paint and snaps once it is under 4 pixels; from 0
    	// toward 100 the offsets go 50, 75, 87, 93, 96, 98, then 100.
    	if (generalParam.smoothScrolling && Math.abs(scrollAmount - desiredScrollAmount) >= 4) scrollAmount = ((1*scrollAmount + desiredScrollAmount)/2);
    	else scrollAmount = desiredScrollAmount;
    	// A size change forces the toolbar to redraw and loads the shadow strip the first time.
    	if (actualWidth != w || actualHight != h) {
    		redrawButtons = true;
	    	actualWidth = w;
	    	actualHight = h;
	        if (imgToolbarShadow == null) {
	       		try {
	       			imgToolbarShadow = Image.createImage("/bottom-shadow.png");
	            } catch (IOException ioe) { }
	        }
    	}
    	// The toolbar is one button high plus a line of small text for the caption, or zero with
    	// no buttons.
    	if (buttons == null || buttons.size() == 0) {
    		toolbarHeight = 0;
    	} else {
    		toolbarHeight = buttonWidth + smallFont.getHeight() + 2;
    	}
    	int contentTop = toolbarHeight + 12;
    	String toolTip = "";
    	int toolTipLeft = -1;
    	int toolTipTop = -1;

    	// Content starts 12 pixels below the toolbar, moved up by the current scroll offset.
    	contentTop+= -scrollAmount; // this comes from scroll amount, for scrolling 
        g.setColor(255, 255, 255);
        // Clears only below the toolbar; the toolbar band is filled by its own block further down.
        g.fillRect(0,toolbarHeight, w, h-toolbarHeight);
        // Card image content handling
        int cx = 2;
    	int cy = contentTop;
    	Enumeration ce = content.elements();
    	// Each item is rendered before its height is read, so a text item's height comes from this
    	// very render.
    	while(ce.hasMoreElements()) {
    		ContentItem ci = (ContentItem)ce.nextElement();
    		ci.render(g, cx, cy, w-10, h);
    		cy+= ci.getHeight() + 0;
    	}
    	
    	// Stats content handling
        if (stats.size() > 0) {
        	int disableSize = 0;
    		Enumeration se = stats.elements();
    		// The width less 20 is shared evenly among the tiles, capped at 30 each, and the strip
    		// is centred; with w 240 and four tiles, 55 is capped to 30, the strip is 120 wide and
    		// starts at 115 - 60 = 55.
    		int csw = (w - 20 - (stats.size()-1)*disableSize)/stats.size();
    		if (csw > 30) csw = 30;
    		int cssw = csw*stats.size(); // card stats total-width
    		int csh = smallFont.getHeight() + 8 + csw/5*3 + 25; // 3:5 ratio
    		int cssx = (w-10)/2 - (csw +(csw + disableSize)*(stats.size()-1) - disableSize)/2;
    		int csx = cssx;
    		// Cleared once the selected tile is drawn, so later tiles paint without their short
    		// label, and the strip filled at the selection covers the earlier labels.
    		boolean drawShortTip = true;
    		int si = 0;
    		CardStatistics next;
    		while(se.hasMoreElements()) {
    			next = (CardStatistics)se.nextElement();
    			buttonRects.addElement(new ButtonRect(csx, cy, csw, csh, SEL_MODES, si, -1));
    			if (selectedControlArea == SEL_MODES && location == si) {
    				next.paint(g, csx, cy, csw, csh, true, false);
    				g.setColor(227, 228, 243); // leave this highlight here all the time - it makes selected things lighter...
    				g.fillRect(cssx, cy, cssw, smallFont.getHeight() + 2);
    				System.out.println("Hovering over mode " + next.trainingMode + ", card training mode is " + myCard.tmd);
    				toolTip = next.title + (CardUtils.trainingModeIsUsedByCard(myCard, next.trainingMode) ? " (on)" : " (off)");
    				// Centres the tooltip over the selected tile, then clamps it to stay within
    				// the tile strip.
    				toolTipLeft = Math.max(cssx + 2, Math.min(cssx + cssw - smallFont.stringWidth(toolTip) - 2, csx + 2 + csw/2 - smallFont.stringWidth(toolTip)/2));
    				toolTipTop = cy + 1;
    				drawShortTip = false;
    			} else {
    				next.paint(g, csx, cy, csw, csh, false, drawShortTip);
    			}
    			
    			// Records where the tile was drawn this pass.
    			next.top = cy;
    			si++;
    			
            	csx += csw + disableSize;
    		}
    		cy = cy + csh + 2;
    	}
    	
        if (content != null && content.size() > 0) {
        	// A 5-pixel margin below the tiles whenever there is content.
        	cy+= 5;
        }
        contentTop = cy;
        // Adding scrollAmount back undoes the shift applied at the top, so this is how far the
        // laid-out bottom passes the item height; a bottom of 500 while scrolled by 100 in a
        // 300-pixel item gives 500 + 100 - 300 = 300.
        scrollMax = contentTop + scrollAmount - actualHight;
        if (scrollMax < 0) scrollMax = 0;
        if (scrollMax > 0) drawScrollbar(g, scrollAmount, scrollMax, w-5, toolbarHeight, 5, h-toolbarHeight);

		// The shadow image is drawn every 20 pixels along the toolbar's lower edge.
		for (int x = 0; x<w; x+= 20) g.drawImage(imgToolbarShadow, x, toolbarHeight, Graphics.TOP | Graphics.LEFT);

        // Tool bar
        if (mode > 0 && redrawButtons) {
            g.setColor(227, 228, 243);
            g.fillRect(0,0,w, toolbarHeight);
            int numButtons, totalButtonWidth, leftButtonX, buttonX;
            if (buttons != null) {
	            numButtons = buttons.size();
	            totalButtonWidth = numButtons * (buttonWidth + buttonGap);
	            // Buttons are centred as a group; with w 240 and four 40-pixel buttons with gaps
	            // of 4, the group is 176 wide and starts at 120 - 88 = 32.
	            leftButtonX = w/2 - totalButtonWidth/2;
	            buttonX = leftButtonX;
	            Integer id;
	            
	    		    g.setFont(smallFont);
	    	        g.setColor(35, 37, 81);
	            	
	            	Enumeration e = buttons.elements();
	            	int loop = 0;
	            	while (e.hasMoreElements()) {
	            		id = (Integer)e.nextElement();
	            		if (selectedControlArea == SEL_BUTTONS && location == loop) {
	            			g.drawImage((Image)buttonImages.get(new Integer(BTN_BLANK_SEL)), buttonX, 1, Graphics.TOP | Graphics.LEFT);
	            			String caption = (String)buttonCaptions.get(id);
	            			toolTip = caption;
	            			// Centres the caption under its button, clamped so it ends within the
	            			// button group and starts no further left than 0.
	            			toolTipLeft = Math.max(0, Math.min(leftButtonX + totalButtonWidth - smallFont.stringWidth(caption), buttonX + buttonWidth/2 - smallFont.stringWidth(caption)/2));
	            			toolTipTop = 1 + buttonWidth + 1;
	            		} else {
	            			g.drawImage((Image)buttonImages.get(new Integer(BTN_BLANK)), buttonX, 1, Graphics.TOP | Graphics.LEFT);
	            		}
	            		buttonRects.addElement(new ButtonRect(buttonX, 2, buttonWidth, buttonWidth, SEL_BUTTONS, loop, id.intValue()));
	            		// Icons are placed 11 pixels left of and above the button centre.
	            		g.drawImage((Image)buttonImages.get(id), buttonX + (buttonWidth/2 - 11), 1 + buttonWidth/2 - 11, Graphics.TOP | Graphics.LEFT);
	                	buttonX +=  buttonWidth + buttonGap;
	            		loop++;
	            	}
	            	e = null;
	        }
        	// The tooltip is drawn last so it lies over the toolbar and tiles; this includes a
        	// tile's tooltip, which is therefore drawn only when the toolbar block runs.
        	if (!toolTip.equals("")) {
        		g.setColor(23, 23, 24);
	        	g.drawString(toolTip, toolTipLeft, toolTipTop, Graphics.TOP | Graphics.LEFT);
	        }
        }
		if (counter < 20) {
			counter ++;
		}
		// While the offset has not reached the target, a PaintMe thread keeps requesting repaints
		// below the toolbar; the paint on which they meet stops it.
		if (scrollAmount != desiredScrollAmount) {
	    	if (painter == null) {
	        	// Created once with this paint's size and toolbar height and reused after, so
	        	// those values stay as first captured.
	        	painter = new PaintMe(this, g, w, h, toolbarHeight);
	    	}
	        if (!painter.painting) {
	        	painter.start();
	        }
		} else {
	    	if (painter != null && painter.painting) {
	        	painter.stop();
	    	}
		}
		
    }

    /**
     * A press on a button or tile selects it at once; a press elsewhere below the toolbar starts a
     * drag-scroll from that y.
     */
    protected void pointerPressed(int x, int y) {
		pointerDown = true;
		repaint();
		pressedArea = -1;
		pressedButton = -1;
		Enumeration e = buttonRects.elements();
		while(e.hasMoreElements()) {
			ButtonRect br = (ButtonRect)e.nextElement();
			// Edges use strict comparisons, so a press exactly on a rectangle's border misses it.
			if ((x > br.x && x < br.x + br.w) && (y > br.y && y < br.y + br.h)) {
				pressedArea = br.area;
				pressedButton = br.location;

			}
		}
		if (pressedButton > -1) {
			pointerDownAt = -1;
			selectedControlArea = pressedArea;
			location = pressedButton;
		} else if (y > toolbarHeight) {
			pointerDownAt = y;
		}
        redrawButtons = true;
		repaint();
    }

    /**
     * Moves the scroll target by the pointer's travel since the last event, clamped to
     * 0..scrollMax; a press at y 200 dragged to 170 adds 30. Clearing pointerDown means the
     * release after a drag fires nothing.
     */
    protected void pointerDragged(int x, int y) {
    	if (pointerDownAt > -1) {
    		pointerDown = false;
    		desiredScrollAmount = desiredScrollAmount + (pointerDownAt - y);
    		pointerDownAt = y;
    		if (desiredScrollAmount > scrollMax) desiredScrollAmount = scrollMax;
    		if (desiredScrollAmount < 0) desiredScrollAmount = 0;
    		repaint();
    	}
    }

    protected void pointerReleased(int x, int y) {
    	// Nothing fires after a drag or without a matching press.
    	if (!pointerDown) return;
    	int newPressedArea = -1;
    	int newPressedButton = -1;
		Enumeration e = buttonRects.elements();
		while(e.hasMoreElements()) {
			ButtonRect br = (ButtonRect)e.nextElement();
			if ((x > br.x && x < br.x + br.w) && (y > br.y && y < br.y + br.h)) {
				newPressedArea = br.area;
				newPressedButton = br.location;
			}
		}
		// The action fires only when the release lands on the same button or stat as the press.
		if (pressedButton > -1 && pressedArea == newPressedArea && pressedButton == newPressedButton) {
	    	selectedControlArea = pressedArea;
			location = pressedButton;
	    	pointerDown = false;
	        redrawButtons = true;
	    	repaint();
	    	takeAction = true;
	        notifyStateChanged();
		}
    }
    	
    /**
     * Number keys jump straight to a toolbar position and fire it: 4, 5 and 6 pick positions 1 to
     * 3 and 3 picks position 4, so which button fires depends on which buttons were added.
     */
    protected void keyPressed(int keyCode) {
    	takeAction = false;
        switch(keyCode){
        case -5:
        case 8:
        	// select / fire key
        	takeAction = true;
        	break;
        // Pound jumps the target to the bottom and star to the top, without firing.
        case Canvas.KEY_POUND:
        	desiredScrollAmount=scrollMax;
    		repaint();
    		takeAction = false;
        	break;
        case Canvas.KEY_STAR:
        	desiredScrollAmount=0;
    		repaint();
    		takeAction = false;
        	break;
		// Sets location 0 without resetting the control area, so in the modes area it picks the
		// first tile.
		case Canvas.KEY_NUM1:
   			location = 0;
    		takeAction = true;
			break;
		case Canvas.KEY_NUM3:
			location = 4;
			selectedControlArea = SEL_BUTTONS;
    		takeAction = true;
			break;
		case Canvas.KEY_NUM4:
			location = 1;
			selectedControlArea = SEL_BUTTONS;
    		takeAction = true;
			break;
		case Canvas.KEY_NUM5:
			location = 2;
			selectedControlArea = SEL_BUTTONS;
    		takeAction = true;
			break;
		case Canvas.KEY_NUM6:
			location = 3;
			selectedControlArea = SEL_BUTTONS;
    		takeAction = true;
			break;
        default: break;
        }
    	if (takeAction) {  
    		repaint();
    		notifyStateChanged();
    	}
    }

    
    /**
     * Up and down move the scroll target by 30 pixels within 0..scrollMax; left and right step the
     * selection. Returning true tells the form the item handled the traversal, so focus stays here
     * in every direction.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
                
		takeAction = false;
        switch(dir){
        case Canvas.DOWN:
			desiredScrollAmount += 30;
			if (desiredScrollAmount > scrollMax) desiredScrollAmount = scrollMax;
        	repaint();
			break;
        case Canvas.UP:
			desiredScrollAmount -= 30;
			if (desiredScrollAmount < 0) desiredScrollAmount = 0;
        	repaint();
            break;
        case Canvas.RIGHT:
        	nextLocation();
            redrawButtons = true;
        	repaint();
        	break;
        case Canvas.LEFT:
        	previousLocation();
            redrawButtons = true;
        	repaint();
        	break;
        default:
			repaint();
			break;
		}
        return true;
    }
    
    protected void traverseOut() {
    }
    
    /**
     * Clears any pending action when the item becomes visible again.
     */
    protected void showNotify() {
    	takeAction = false;
		repaint();
    }
    


    public void commandAction(Command c, Item i) {
        repaint();
        notifyStateChanged();
    }

    
    /**
     * Returns the button ID for a valid toolbar location, otherwise the raw location, which in the
     * modes area is a tile index. It also clears takeAction, so getTakeAction has to be read
     * before this.
     */
    public int getState() {
		takeAction = false;
		if (selectedControlArea == SEL_BUTTONS && location > -1 && buttons.size() > location) {
			return ((Integer)buttons.elementAt(location)).intValue();
		}
    	return location;
    }

    public int getControlArea() {
		return selectedControlArea;
    }
    
    /**
     * Read once: returns the flag and clears it, so a second call in the same event returns false.
     */
    public boolean getTakeAction() {
    	boolean aux = takeAction;
		takeAction = false;
		return aux;
    }
    
    public void resetAction() {
    	takeAction = false;
    }
    
    /**
     * Moving right past the last button wraps to the first tile, and past the last tile back to
     * the first button; any selection in the tiles sets the scroll target to the bottom, where the
     * tiles are drawn.
     */
    protected void nextLocation() {
        if (buttons == null) return;
        if (selectedControlArea == SEL_BUTTONS) {
        	if (location + 1 < buttons.size()) { location++; }
        	else {
		    	location = 0;
                selectedControlArea = SEL_MODES;
        	}
        } else if (stats != null) {
        	if (location + 1 < stats.size()) { location++; }
        	else {
		    	location = 0;
		    	selectedControlArea = SEL_BUTTONS;
        	}
        }
        if (selectedControlArea == SEL_MODES) {
        	desiredScrollAmount = scrollMax; // if they select stuff on the bottom, scroll them to around there...
        }
    }
    
    /**
     * Mirrors nextLocation: left from the first button goes to the last tile, and left from the
     * first tile goes to the last button.
     */
    protected void previousLocation() {
        if (buttons == null) return;
        if (selectedControlArea == SEL_BUTTONS) {
        	if (location > 0) { 
        		location--; 
        	} else {
	            if (stats != null) {
			    	location = stats.size() - 1;
			    	selectedControlArea = SEL_MODES;
	            }
        	}
        } else {
            if (location > 0) { 
            	location--; 
            } else {
            	location = buttons.size() - 1;
		    	selectedControlArea = SEL_BUTTONS;
            }
        }
        if (selectedControlArea == SEL_MODES) {
        	desiredScrollAmount = scrollMax; // if they select stuff on the bottom, scroll them to around there...
        }
    }
    protected int checkLocation() {
        int m=location;
        while ((m > -1) && (((mode >> m)&1) != 1)) {
            m-- ;
        }
        int n=location;
        while ((n > -1) && (((mode >> m)&1) != 1)) {
            n-- ;
        }
        if ((location-m) < (n-location) )
            return m;
        else
            return n;
        
    }
    
    void setItemCommandListener(trainChinese listener) {

    }
    
    // repaints the content area repeatedly while a smooth scroll is in progress
    class PaintMe implements Runnable {
        CardView view;
        Graphics g;
        int w;
        int h;
        int top;
        /**
         * Loop condition for run; stop clears it so the thread ends after its current sleep.
         */
        boolean painting;
        Thread myThread;

        public PaintMe(CardView view, Graphics g, int w, int h, int top) {
            this.view = view;
            this.g = g;
            this.w = w;
            this.h = h;
            this.top = top;
            painting = false;
        }

        public void stop() {
            painting = false;
            myThread = null;
        }

        /**
         * paint calls this only while painting is false, and each call starts a new thread.
         */
        public void start() {
            myThread = null;
            painting = true;
            myThread = new Thread(this);
            myThread.start();
        }

        /**
         * Requests a repaint of the area below top every 50 ms; repaint only queues a paint, which
         * the display performs later.
         */
        public void run() {
            while (painting) {
                try {
                    view.repaint(0, top, w, h - top);
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * One vertical block in the content list: an image, wrapped text, a statistics panel or a
     * blank gap, chosen by the constructor that built it.
     */
    private class ContentItem {

    	private AllStatistics stats;
    	private Image image;
    	private String text;
    	private String previouslyRenderedText;
    	private int width;
    	private int height;
    	private int contentType;
    	private short alignment;
    	private Vector words; // list of WordPlacement
    	
    	public static final int CT_IMAGE = 0;
    	public static final int CT_TEXT = 1;
    	public static final int CT_STATS = 2;
    	public static final int CT_SPACE = 3;
    	
    	/**
    	 * Width and height come from the image, so the image passed in must be non-null.
    	 */
    	public ContentItem(Image image) {
    		contentType = CT_IMAGE;
    		this.image = image;
    		width = image.getWidth();
    		height = image.getHeight();
    		previouslyRenderedText = null;
    		text = null;
    		stats = null;
    	}
    	
    	public ContentItem(String text) {
    		this(text, CardView.CT_ALIGN_CENTRE);
    	}
    	
    	/**
    	 * Height stays -1 until the first render measures the text, and getHeight reports that as
    	 * 0.
    	 */
    	public ContentItem(String text, short alignment) {
    		contentType = CT_TEXT;
    		this.text = text;
    		width = -1;
    		height = -1;
    		this.alignment = alignment;
    		previouslyRenderedText = "";
    		stats = null;
    		image = null;
    	}
    	
    	/**
    	 * Statistics panels use a fixed height of 180.
    	 */
    	public ContentItem(AllStatistics stats) {
    		contentType = CT_STATS;
    		this.stats = stats;
    		width = -1;
    		height = 180;
    		previouslyRenderedText = null;
    		text = null;
    		image = null;
    	}
    	/**
    	 * A gap has a fixed height of 20 and draws nothing.
    	 */
    	public ContentItem() {
    		contentType = CT_SPACE;
    		stats = null;
    		previouslyRenderedText = null;
    		text = null;
    		image = null;
    		width = -1;
    		height = 20;
    	}
    	public int getHeight() {
    		if (height == -1) return 0;
    		return height;
    	}
    	
    	public Image getImage() {
    		return image;
    	}
    	
        public String getText() {
        	return text;
        }
        
        public int getContentType() {
        	return contentType;
        }
        
        /**
         * Draws the placed words shifted by the offset, then undoes the shift so later drawing is
         * unaffected; the result is the last word's y plus the current font's height, which is the
         * bottom of the text.
         */
        public int renderText(Graphics g, Vector wordPlacements, int offsetX, int offsetY) {
        	g.translate(offsetX, offsetY);
			Enumeration e = wordPlacements.elements();
			WordPlacement nextWord = null;
			while (e.hasMoreElements()) {
				nextWord = (WordPlacement)e.nextElement();
				nextWord.render(g);
			}
			e = null;
			g.translate(-offsetX, -offsetY);
			if (nextWord == null) return 0;
			return nextWord.y + g.getFont().getHeight(); // assume last Y is biggest
        }
        
        /**
         * Centres each line of placed words within the given width.
         */
        public Vector realignText(Vector wordPlacements, int width, int height, int alignment) {
        	wordPlacements.addElement(new WordPlacement(999, 0, 0, "", null));
        	Vector newPlacements = new Vector(wordPlacements.size());
        	WordPlacement thisWord = null, prevWord = null;
        	int currentLine = 0;
        	int firstWordOfCurrentLine = 0;
        	int lineWidth = 0;
        	int newX;
        	Font currentFont = null;
        	for (int i = 0; i < wordPlacements.size(); i++) {
    			thisWord = (WordPlacement)wordPlacements.elementAt(i);
    			// Words carry a font only where the font changed, so widths use the last font
    			// seen.
    			if (thisWord.font != null) currentFont = thisWord.font;
        		if (thisWord.line != currentLine) {
            		for (int j = firstWordOfCurrentLine; j < i; j++) {
                		prevWord = (WordPlacement)wordPlacements.elementAt(j);
                        newX = width/2 - lineWidth/2 + prevWord.x;
        				newPlacements.addElement(new WordPlacement(currentLine, newX, prevWord.y, prevWord.text, prevWord.font));
        			}
            		currentLine = thisWord.line;
            		firstWordOfCurrentLine = i;
            		lineWidth = 0;
            	}
    			lineWidth += currentFont.stringWidth(thisWord.text);
    		}
        	return newPlacements;
        }
        
		/**
		 * Breaks text into words and places them left to right from x, wrapping when a word would
		 * pass boundX2; square brackets switch to the underlined font and back, and a newline
		 * forces a break. Only the first word kept after a font change stores the font. Example:
		 * "a[b]c" yields the pieces "a", "b" underlined, " " and "c ".
		 */
		public Vector placeText(String s, int x, int y, int boundX, int boundY, int boundX2, int boundY2, int alignment) {
			String word;
			Vector wordPlacements = new Vector();
        	if (s == null || s == "") return wordPlacements;
        	String words[] = split(replace(s,"]", "] "), " "); // make sure there's no problem of no spaces around the end tag for underline
			int tx = x;
			int ty = y;
			// New lines start back at this left margin.
			int mx = x;
			Font font = CardView.smallFont;
			int lH = font.getHeight();
			int pw;
			int currentLine = 0;
			String code = "";
			Image image = null;
			int minLineHeight = lH;
			boolean newFont = true;
			for (int i = 0; i < words.length; i++) {
				boolean drawWord = true;
				word = words[i];
				boolean breakingLine;
		    	// A newline inside a token is handled in stages. The text before it is drawn now,
		    	// and the remainder is put back and reprocessed through i--. The next token also
		    	// gets a leading space, so it splits apart; the last token has no next one.
		    	int codePos = word.indexOf("\n");
		    	if (codePos > -1) {
		    		word = word.substring(0, codePos);
		    		words[i] = words[i].substring(codePos + 1);
		    		if (i + 1 < words.length) words[i+1] = " " + words[i+1];
		    		i--;
		    		breakingLine = true;
		    	} else {
		    		breakingLine = false;
		    	}
				
		    	char codeSearch = '[';
		    	// '[' is looked for first, and ']' only if the token has no '['; the text before
		    	// the bracket is placed now and the rest is put back and revisited through i--.
		    	codePos = word.indexOf(codeSearch);
		        if (codePos == -1) {
		        	codeSearch = ']';
		        	codePos = word.indexOf(codeSearch);
		        }
				if (codePos > -1) {
			        // code keeps its value across tokens, so the font is set again on each later
			        // piece until the other bracket appears.
			        code = String.valueOf(codeSearch);
		        	int codeEnd = codePos + 1;
		        	word = word.substring(0, codePos);
		    		words[i] = words[i].substring(codeEnd);
		    		i--;
	        	} else {
	        		// A whole token gets its separating space back; a token cut at a bracket does
	        		// not.
	        		word = word + " ";
	        	}
		    	if (drawWord) {
					pw = font.stringWidth(word);
					// A piece that would pass the right bound starts a new line.
					if (tx + pw > boundX2) {
						currentLine++;
						ty += minLineHeight;
						tx = mx;
						minLineHeight = lH;
					}
	        		
					// Only pieces whose bottom lies below boundY are recorded; with render's
					// boundY of 0, every piece is.
					if (ty + lH > boundY) {
						wordPlacements.addElement(new WordPlacement(currentLine, tx, ty, word, newFont ? font : null));
						newFont = false;
					}
					tx += pw;
		    	}

				// The font switch applies from the next piece on, so the bracket's own leading
				// text keeps the old font.
				if ("[".equals(code)) {
					font = CardView.underlineFont;
					newFont = true;
				} else if ("]".equals(code)) {
					font = CardView.smallFont;
					newFont = true;
				}
				// Breaks after the text before a newline has been placed.
				if (breakingLine) {
					currentLine++;
					ty += minLineHeight;
					tx = mx;
					minLineHeight = lH;
				}
			}
			words = null;
			if (alignment != CardView.CT_ALIGN_LEFT) {
				wordPlacements = realignText(wordPlacements, boundX2 - boundX, boundY2 - boundY, alignment);
			}
			return wordPlacements;
		}
    	
        /**
         * Text is laid out again only when it changed, has not been laid out, or has no measured
         * height; its height then comes from drawing it.
         */
        public void render(Graphics g, int x, int y, int w, int h) {
            if (contentType == CT_STATS) {
                stats.paint(g, x, y, w, height); 
            } else if (contentType == CT_IMAGE) {
        		// Images whose top lies below the bottom edge are skipped; the rest are centred
        		// horizontally.
        		if (y <= h) {
        			g.drawImage(image, x + (w/2 - width/2), y, Graphics.TOP | Graphics.LEFT);
        		}
        	} else if (contentType == CT_TEXT) {
        		g.setColor(0,0,0);
        		g.setFont(smallFont);
        		if (!text.equals(previouslyRenderedText) || words == null || height == -1) { 
        			// Laid out in local coordinates with the right bound at w-10; renderText adds
        			// the item's position when drawing.
        			words = placeText(text, 5, 0, 5, 0, w-10, h-10, alignment);
        			previouslyRenderedText = text;
        		}
    			if (!text.equals("")) height = renderText(g, words, x, y);
			}
        }
    }

    /**
     * font is null when the previous piece's font still applies, and render then leaves the
     * Graphics font unchanged.
     */
    private class WordPlacement {
		int x, y, line;
		Font font;
		String text;
		public WordPlacement(int line, int x, int y, String text, Font font) {
			this.line = line;
			this.x = x;
			this.y = y;
			this.text = text;
			this.font = font;
		}
		
		public void render(Graphics g) {
			if (font != null && g.getFont() != font) g.setFont(font);
		    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
       
    /**
     * area is SEL_BUTTONS or SEL_MODES, location the index within that area, and id the button ID,
     * or -1 for a tile.
     */
    class ButtonRect {
    	int x, y, w, h, area, location, id;
    	public ButtonRect(int x, int y, int w, int h, int area, int location, int id) {
    		this.x = x;
    		this.y = y;
    		this.w = w;
    		this.h = h;
    		this.area = area;
    		this.location = location;
    		this.id = id;
    	}
    }


}
