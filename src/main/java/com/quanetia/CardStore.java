/*
 * Keeps the learner's cards and examples in memory as two hashtables keyed by integer id. Each
 * table is loaded from, and written back to, a single record (the newest one) in its own MIDP
 * record store. Changes go into the cache first and reach the record store only when
 * commitCardCache or commitExampleCache reserializes the whole table. Media bytes live in numbered
 * stores "MEDIA_0", "MEDIA_1" and so on; saveMedia picks one using free-space figures filled by
 * refreshMediaStores. Every RMS access goes through openStore, which caches open handles by name
 * and leaves its result in the shared openedStore field, so callers read that field right after
 * the call. The class also picks the next card to train, moves cards between learning states and
 * adjusts the generalParam counters, purges marked cards with their unused examples and media,
 * wipes all stores on reset, and builds the query-string report for the server.
 */
package com.quanetia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

class CardStore{


	/**
	 * Integer exampleId to Example; stays null until buildExampleCache runs, and the retrieve and
	 * save methods build it on first use.
	 */
	static Hashtable exampleCache =null;
	/**
	 * Integer tId to Card; null means not loaded yet, while an empty table means loaded with no
	 * cards or with a store that could not be opened.
	 */
	static Hashtable cardCache =null;
	
	/**
	 * Each of these two stores holds the whole serialized table of one kind in one record.
	 */
	final static String WORKING_RS = "cardsRS";
	final static String EXAMPLES_RS = "examples";	
	
	/**
	 * Sentinels returned by savePng and saveMedia when nothing was written; removeMedia returns
	 * false for NO_RECORD without touching any store.
	 */
	final static int NO_RECORD = -1;
	final static int NO_STORE = -1;	
	
	/**
	 * Result of the latest openStore call, or null when that open failed. Any openStore call
	 * replaces it, including calls made inside helpers such as retrieveExample when it builds the
	 * example cache.
	 */
	public static RecordStore openedStore= null;
	
	//keys correspond to RS names
	//open record stores
	private static Hashtable _stores = null;
	//free memory in bytes of stores
	private static int _storesFreeMemory [] =null;
	//used memory in bytes of stores
	private static int _storesUsedMemory [] =null;	
	
	/**
	 * saveExample returns exampleSaveNew when the id was not cached yet and exampleSaveUpdated
	 * when it replaced a cached entry.
	 */
	public final static short exampleSaveFailed = 0;
	public final static short exampleSaveNew = 1;	
	public final static short exampleSaveUpdated = 2;	
	public final static short exampleSaveUnknown = 3;
	
	/**
	 * saveCard uses these with the same meaning as the example codes above, keyed by tId.
	 */
	public final static short cardSaveFailed = 0;
	public final static short cardSaveNew = 1;	
	public final static short cardSaveUpdated = 2;	
	public final static short cardSaveUnknown = 3;	
	

	
	//all cards are kept in a single record, the last one of the store
	static boolean buildCardCache(){
	
		// Replaces cardCache with a fresh table and reads the newest record of WORKING_RS. It then
		// deserializes cards until the stream throws. Returns true for an empty store and after
		// reading, and false when the store cannot be opened or RMS fails.
		System.out.println("<<< Building card cache - could be slow >>>");
		try{	
			// The table is created before the store is opened, so after a failed open cardCache is
			// empty rather than null, and the lazy builders do not try again.
			cardCache = new Hashtable(200);
			openStore(WORKING_RS);
			if (openedStore == null) return false;			

			//bytes:
			byte [] record = null;
		
			// commitCardCache writes only one record, so the id before getNextRecordID is the one
			// to read. For example, if the first addRecord returned 1, the next id is 2 and record
			// 1 is read.
			int firstRecord = openedStore.getNextRecordID() - 1;

			// A missing or deleted record id makes getRecord throw, and that is treated the same
			// as a store with no cards.
			try{
				record = openedStore.getRecord(firstRecord);
			}catch (RecordStoreException noCards){
				//empty RS
				return true;
			}			
			if (record == null || record.length == 0)
				return true; //empty RS
				
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais) ;		
			
			System.out.println("Reading from first record (" + firstRecord + ")...");
			try{
				Card fromRS;
				// Cards are stored back to back with no count, so the loop ends only when
				// deserialization throws, normally at end of data. Any exception ends the loop,
				// and the cards read before it stay cached. A repeated tId replaces the earlier
				// card.
				while(true){
					fromRS = Card.deSerializeFromInputStream(dis);
					System.out.println(" - read card " + fromRS.tId + " (" + fromRS.transl + ") from RS [sleeping days = " + fromRS.sleepingDays + "]");
					cardCache.put(new Integer(fromRS.tId), fromRS);
				}
			}catch (Exception eofE){
				System.out.println(">> Reached end of cache (" + eofE +")");				
				return true;
			}
		}catch (RecordStoreException re){
			System.out.println(re);
			return false;
		}
		
	} // buildCardCache


//clamps time stamps that are newer than one second ago
	static void checkDates(boolean andCommit){
		// Pulls every cached lastModified back to no later than one second before now. With now =
		// 50000, the cutoff is 49000: a card at 49500 becomes 49000, and a card at 48000 is
		// unchanged. It commits only when a card changed and andCommit is true.
		boolean changeMade = false;
		
		// An unbuilt or empty cache returns at once; this method never builds the cache itself.
		if (cardCache ==null || cardCache.size() == 0)
			return;
		
		Enumeration cards = cardCache.elements();
		Card nextCard = null;
		long timeCutoff = System.currentTimeMillis() - 1000;
		while (cards.hasMoreElements()){
			nextCard = (Card) cards.nextElement();

			if (nextCard.lastModified > timeCutoff){ //too young
				nextCard.lastModified = timeCutoff;
				changeMade = true;
			}
		}
		
		if (changeMade && andCommit)
			commitCardCache();
			
	} // checkDates

	
	static Card retrieveCard(int tId){
	
		// If the build could not open the store, the cache is empty, so any id yields null.
		if (cardCache == null)
			buildCardCache();
		//card doesn't exist (anymore)?
		if (!cardCache.containsKey(new Integer(tId)))
			return null;
	
		return (Card) cardCache.get(new Integer(tId));
	} // retrieveCard


	static boolean buildExampleCache(){
	
		// Mirrors buildCardCache for EXAMPLES_RS. Here a failed first read of any kind counts as
		// empty, and the read loop stops only on IOException, so other exceptions from
		// Example.deSerializeFromInputStream propagate to the caller. A RecordStoreException
		// returns false without logging.
		System.out.println("<<< Building example cache - could be slow >>>");
		try{	
			exampleCache = new Hashtable(200);
			openStore(EXAMPLES_RS);
			if (openedStore == null) return false;			

			//bytes:
			byte [] record = null;
		
			int firstRecord = openedStore.getNextRecordID() - 1;

			try{
				record = openedStore.getRecord(firstRecord);
			}catch (Exception noExamples){
				//empty RS
				return true;
			}			
			if (record == null || record.length == 0)
				return true; //empty RS
				
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais) ;		
			
			System.out.println("Reading from first record (" + firstRecord + ")...");
			try{
				Example fromRS;
				while(true){
					fromRS = Example.deSerializeFromInputStream(dis);
					System.out.println(" - read example from RS: " + fromRS.transl);
					exampleCache.put(new Integer(fromRS.exampleId), fromRS);
				}
			}catch (IOException eofE){
				System.out.println(">> Reached end of cache.");				
				return true;
			}
		}catch (RecordStoreException rse){
			return false;
		}
	} // buildExampleCache


	//will ONLY load the card set if no other cards are there yet
	public static void loadSampleCardSet(trainChinese midlet, Gauge gauge){
	
		//if there are cards or the user is set up, we won't load the default cards ...			
		if (cardCache != null && cardCache.size() > 0 || ! generalParam.uname.equals("")){
			// Reached when the cache holds cards or generalParam.uname is non-empty; a cardCache
			// that was never built counts as having no cards here.
			System.out.println("<< WON'T load default card set, because user is set up or has cards already >>");
			return;
		}
		
		// Closing the stores and re-reading the media figures gives readCardsFromPackage current
		// free-space numbers for saveMedia.
		closeAllStores();
		refreshMediaStores();
		
		// generalParam.readingSampleSet is true only while the package import runs.
		generalParam.readingSampleSet = true;
		SynchController.readCardsFromPackage(midlet, "/defaultCards.dat", gauge); //not server downloaded
		generalParam.readingSampleSet = false;
	}

	//returns one of exampleSave* from this class
	static short saveExample(Example example, boolean saveToRecordStore){
		// Puts the example into the cache under its exampleId, replacing any cached one. An id of
		// 7 that is already cached gives exampleSaveUpdated (2), and an unseen id gives
		// exampleSaveNew (1). With saveToRecordStore, the whole example table is rewritten; the
		// commit's boolean result does not affect the returned code.
		short result = exampleSaveUnknown;
	
		if (exampleCache == null)
			buildExampleCache();

		boolean exampleAlreadyExists = exampleCache.containsKey(new Integer(example.exampleId));
			
		if (result != exampleSaveFailed){
			if (exampleAlreadyExists){
				System.out.println("Updating example [remove " +example.exampleId+"]");
				exampleCache.remove(new Integer(example.exampleId));
				result = exampleSaveUpdated;
			}else{
				result = exampleSaveNew;
			}
			System.out.println("Updating example [add " +example.exampleId+"]");
			exampleCache.put(new Integer(example.exampleId), example); //update!
		}
		
		if (saveToRecordStore)
			commitExampleCache();
		
		return result;
	}
	
	static Example retrieveExample(int exampleId){
		// Builds the cache on first use and returns null for an id it does not hold.
		if (exampleCache == null)
			buildExampleCache();
		
		
		Integer key = new Integer(exampleId);
		if (exampleCache.containsKey(key)){
			return (Example) exampleCache.get(key);
		}
		return null;
	}
	
	
	//BASIC RMS FUNCTIONS
	static void openStore(String name){
	
		// Registry of open handles keyed by store name, created on first use.
		if (_stores == null){
			_stores = new Hashtable(50);
		}
		
		//not opened before
		if (!_stores.containsKey(name)){
			// The first open of a name creates the store if it does not exist and registers the
			// handle. A failed open sets openedStore to null and registers nothing, so the next
			// call for that name tries again.
			try{
				System.out.println("Not opened before.");
				openedStore = RecordStore.openRecordStore(name, true );
				_stores.put(name, openedStore);
			}catch(RecordStoreException rse){
				openedStore = null;
			}
		}
		//opened before:
		else{
			// Later calls reuse the registered handle without another openRecordStore, so each
			// registered store has been opened once.
			openedStore = (RecordStore) _stores.get(name);
		}
	}
	
	
	static void closeAllStores(){
		// Any RecordStoreException other than not-open ends the sweep, leaving later stores open
		// and the registry uncleared. On success the registry is emptied, so the next openStore
		// reopens the store, and openedStore refers to a closed handle until then.
		try{
			Enumeration storesEnum = _stores.elements();
			while (storesEnum.hasMoreElements()){
				System.out.println("Closing a store.");
				RecordStore rs = (RecordStore) storesEnum.nextElement();
				try{
					while(true){
						//we have to close them as often as we opened them
						rs.closeRecordStore();
					}
				}catch (RecordStoreNotOpenException rsnoe){}
			}
			_stores.clear();
		}catch (RecordStoreException rse){}
	}
	
	//return the record id or NoRecord
	static int savePng(String storeName, byte[] b, int length){
		// Appends b[0..length) to the named store and returns the new record id. The second
		// attempt writes length-1 bytes. If the store could not be opened, openedStore is null and
		// the resulting exceptions lead to NO_RECORD.
		openStore(storeName);	
		int tempResult = 0;

		try{
			tempResult = openedStore.addRecord(b, 0, length);
		}catch (Exception uhoh){
			try{	
				//try again
				tempResult = openedStore.addRecord(b, 0, length-1);
			}catch (Exception uhoh2){
				return NO_RECORD;
			}
		}
		
		return tempResult;
	}
	

	//
	//Example and Card RS methods
	//returns one of cardSave* from this class
	//
	static short saveCard(Card card, boolean saveToRecordStore){
	
		// Works like saveExample for cards keyed by tId. Committing rewrites the whole card
		// record, not just this card.
		short result = cardSaveUnknown;
		if (cardCache == null)
			buildCardCache();
	
		boolean cardAlreadyExists = cardCache.containsKey(new Integer(card.tId));
	
		if (result != cardSaveFailed){
			if (cardAlreadyExists){
				System.out.println("Updating card [remove " + card.tId+"]");
				cardCache.remove(new Integer(card.tId));
				result = cardSaveUpdated;
			}else{
				result = cardSaveNew;
			}
			System.out.println("Updating card [add " +card.tId+"]");
			cardCache.put(new Integer(card.tId), card); //update!
		}else{
			System.out.println("<< We failed to save it, actually. >>");
		}
	
		if (saveToRecordStore)
			commitCardCache();
		
		return result;
	} //saveCard
	
	
	static void removeCard(Card card){
	
		// Removes the card from the cache only. It is gone from the store after the next
		// commitCardCache, and its media and examples are left in place. A tId of 0 is ignored.
		if (cardCache == null) buildCardCache();
		if (card.tId == 0) return;
	
		Integer key = new Integer(card.tId);
	
		if (!cardCache.containsKey(key))
			return;

		cardCache.remove(key);
	}
	
	static boolean deleteMarkedCards(){
	
		// First pass removes marked cards and their unused examples from the caches and collects
		// {store, recordId} pairs. The media is deleted afterwards in five batches. cardCache must
		// already be built, since it is used here without a null check.
		Vector xCardAudio = new Vector();
		Vector xCardChinese = new Vector();
		Vector xCardPinyin = new Vector();
		Vector xExampleChinese = new Vector();
		Vector xExamplePinyin = new Vector();

		
		Enumeration cardEnum = cardCache.elements();
		Card nextCard;
		while (cardEnum.hasMoreElements()){	
			nextCard = (Card) cardEnum.nextElement();
			//ok to delete?
			if(nextCard.markedForDeletion){
				System.out.println("Card " + nextCard.tId + " (" + nextCard.transl + ") marked for deletion!");

				//kill media
				//the media is collected here and deleted in one batch further down
				xCardAudio.addElement(new int[]{nextCard.audioStore, nextCard.audioRSId});
				xCardChinese.addElement(new int[]{nextCard.pngChinStore, nextCard.pngChinRsId});
				xCardPinyin.addElement(new int[]{nextCard.pngPinyinStore, nextCard.pngPinyinRsId});
				
				// The comma-separated id list is parsed into Integers; null means the card lists
				// no examples.
				Vector exampleIDsVector = generalParam.getArray(nextCard.listExampleIDs, ",");
				//some examples?
				if (exampleIDsVector != null){

					
					System.out.println(" - checking its examples...");
					
					Enumeration exampleIDs = exampleIDsVector.elements();
					int exampleID;
					
					while (exampleIDs.hasMoreElements()){
				
						exampleID = ((Integer) exampleIDs.nextElement()).intValue();
						// Surrounding commas keep one id from matching inside another. For
						// example, ",4,14,".indexOf(",4,") is 0, while ",14,".indexOf(",4,") is
						// -1. This relies on lists being stored as ",id,id,", the form
						// generateReportForServer builds.
						String searchString = "," + exampleID + ",";
						//go through all cards and check if any other card uses it
						Enumeration cards = cardCache.elements();
						Card card;
						
						boolean exampleStillInUse = false;
						
						// Marked cards, including the one being deleted, are skipped, so an
						// example shared only by cards that are all marked is still purged.
						while (cards.hasMoreElements()){
							card = (Card) cards.nextElement();
							//we only search through undeleted cards
							if (card.markedForDeletion) continue;
							
							if (card.listExampleIDs.indexOf(searchString) > -1){
								System.out.println(" - one example still in use");
								exampleStillInUse = true;								
								break;
							}
						}
						if (!exampleStillInUse){
							System.out.println(" - example not still in use - removing its bits!");
							// This may build the example cache on first use. An id without a
							// cached example contributes no media and leaves nothing to remove.
							Example example = CardStore.retrieveExample(exampleID);
							if (example != null){
								xExampleChinese.addElement(new int[]{example.pngChinStore, example.pngChinRsId});
								xExamplePinyin.addElement(new int[]{example.pngPinyinStore, example.pngPinyinRsId});
								// Only the cache changes here; the example store keeps the entry
								// until commitExampleCache runs.
								exampleCache.remove(new Integer(exampleID));
								System.out.println(" - purged example " + exampleID + "from cache");
							}
						}
					}
				}
					
				//remove it from cache, so with next commit it won't be in the card store
				cardCache.remove(new Integer(nextCard.tId));
				System.out.println(" - purged card " + nextCard.tId + " from cache");	

			}
		}
		
		// removeMedia skips pairs whose record id is NO_RECORD and only logs failed deletes, so
		// one bad pair does not stop the batch.
		Enumeration xCardAudioEnum = xCardAudio.elements();
		while (xCardAudioEnum.hasMoreElements()){
			int [] deleting = (int[]) xCardAudioEnum.nextElement();
			CardStore.removeMedia(deleting[0], deleting[1]);
		}
		
		Enumeration xCardChineseEnum = xCardChinese.elements();
		while (xCardChineseEnum.hasMoreElements()){
			int [] deleting = (int[]) xCardChineseEnum.nextElement();
			CardStore.removeMedia(deleting[0], deleting[1]);
		}
		
		Enumeration xCardPinyinEnum = xCardPinyin.elements();
		while (xCardPinyinEnum.hasMoreElements()){
			int [] deleting = (int[]) xCardPinyinEnum.nextElement();
			CardStore.removeMedia(deleting[0], deleting[1]);
		}

		Enumeration xExampleChineseEnum = xExampleChinese.elements();
		while (xExampleChineseEnum.hasMoreElements()){
			int [] deleting = (int[]) xExampleChineseEnum.nextElement();
			CardStore.removeMedia(deleting[0], deleting[1]);
		}

		Enumeration xExamplePinyinEnum = xExamplePinyin.elements();
		while (xExamplePinyinEnum.hasMoreElements()){
			int [] deleting = (int[]) xExamplePinyinEnum.nextElement();
			CardStore.removeMedia(deleting[0], deleting[1]);
		}
	
		// The caches are not committed here, so a caller must commit both tables for the purge to
		// persist.
		return true;
	} // deleteMarkedCards
	
	
	//the card is kept with a deleted status instead of being removed
	static void cardDeleted(Card card){
		//update meta data
		if (card.status == Card.IN_PROCESS_TO_FINISH_CARD){ //learned
			// The counter to lower is chosen by the status before deletion. A status outside these
			// four changes no counter, but today's stats are still saved.
			generalParam.numLearned --;
		}else if (card.status == Card.SLEEPING_CARD || card.status == Card.WAKED_UP_CARD){ //sleeping
			generalParam.numPartiallyLearned--;
		}else if (card.status == Card.NORMAL_CARD){ //not trained
			generalParam.numUnlearned --;
		}

		//update today stats
		generalParam.saveTodayStats();
		
		// This is set only after the counter choice above, which reads the old status. The card
		// stays in the cache and store with this status, and generateReportForServer reports it as
		// PHONE_REQUEST_TO_REMOVE.
		card.status = Card.IN_PROCESS_TO_BE_DELETED_CARD; //deleted
		
		CardStore.saveCard(card, true);

	} //cardDeleted
	
	static void cardLearned(Card card, boolean overrideLastPass){

		// A card finishes when sleepingDays is 0 or the override is set; otherwise it goes to
		// sleep. A NORMAL card with sleepingDays 3 becomes SLEEPING: unlearned -1, partially
		// learned +1. A WAKED_UP card with sleepingDays 0 finishes: learned +1, partially learned
		// -1. A woken card going back to sleep already counts as partially learned, so no counter
		// changes and today's stats are not saved.
		boolean cardJustWoke = card.status == Card.WAKED_UP_CARD;
		//in certain cases we want to simply force the system to go to learned (true last pass)
		boolean cardLastPass = overrideLastPass || card.sleepingDays == 0;

		System.out.println("CardRS: Card learned!");		
		System.out.println("CardRS: Just woke: " + (cardJustWoke ? "YES" : "NO"));		
		System.out.println("CardRS: Last pass: " + (cardLastPass ? "YES" : "NO") + " (from override: " + (overrideLastPass ? "YES" : "NO"));		

		if (!cardLastPass){
			//it's sleeping
			card.status = Card.SLEEPING_CARD;
			
			if (!cardJustWoke){
				generalParam.numPartiallyLearned++;
				generalParam.numUnlearned--;
				generalParam.saveTodayStats();
			}
		}else{
			card.status = Card.IN_PROCESS_TO_FINISH_CARD;
			
			//update meta data
			generalParam.numLearned++;
			if (cardJustWoke)
				generalParam.numPartiallyLearned--;
			else
				generalParam.numUnlearned --;
				
			//update today stats
			generalParam.saveTodayStats();
			
		}
		
		CardStore.saveCard(card, true);
	} // cardLearned


	static String resetUser(boolean cardsAndExamplesOnly, boolean forNewMultiStore){
	
		// Empties both caches and commits them while the stores are still open. It then closes
		// every store before deleting, because RMS refuses to delete an open store. Both caches
		// must already exist, since clear is called on them directly. Deletes the card and example
		// stores, MEDIA_0 to MEDIA_(n-1) for the current count, and the fixed-name stores listed
		// below. Each failed delete is logged and the rest are still tried.
		int failures = 0;

		cardCache.clear();
		exampleCache.clear();
	
		commitCardCache();
		commitExampleCache();		

		//kill cards and examples
		CardStore.closeAllStores();

		try{
			RecordStore.deleteRecordStore (WORKING_RS);
		}catch (RecordStoreException rse){
			System.out.println("Couldn't delete " + WORKING_RS);	
			failures++;
		}


		try{
			RecordStore.deleteRecordStore (EXAMPLES_RS);
		}catch (RecordStoreException rse){
			System.out.println("Couldn't delete " + EXAMPLES_RS);	
			failures++;
		}	
	
		//kill media
		
		for (int i = 0; i < generalParam.numberOfMediaRecordStores; i++){
			try{
				RecordStore.deleteRecordStore ("MEDIA_" + i);
			}catch (RecordStoreException rse){
				System.out.println("Couldn't delete MEDIA_" + i);	
				failures++;
			}
		}
		
		
		String PNG_CARD_CN_RS = "pngCard_CN_RS"; 
		String PNG_CARD_PY_RS = "pngCard_PY_RS"; 
		String PNG_EXAMPLE_CN_RS = "pngExample_CN_RS"; 
		String PNG_EXAMPLE_PY_RS = "pngExample_PY_RS"; 
		String AUDIO_RS = "audioRs";
	
		try{
			RecordStore.deleteRecordStore (AUDIO_RS);
		}catch (RecordStoreException rse){
			System.out.println("Couldn't delete " + AUDIO_RS);	
			failures++;
		}
			
		try{
			RecordStore.deleteRecordStore (PNG_CARD_CN_RS);
		}catch (RecordStoreException rse){
			System.out.println("Couldn't delete " + PNG_CARD_CN_RS);	
			failures++;
		}
			
		// The check skips a second delete when both names refer to the same store.
		if (!PNG_CARD_CN_RS.equals(PNG_CARD_PY_RS))
			try{
				RecordStore.deleteRecordStore (PNG_CARD_PY_RS);
			}catch (RecordStoreException rse){
				System.out.println("Couldn't delete " + PNG_CARD_PY_RS);
				failures++;
			}		

		try{
			RecordStore.deleteRecordStore (PNG_EXAMPLE_CN_RS);
		}catch (RecordStoreException rse){
			System.out.println("Couldn't delete " + PNG_EXAMPLE_CN_RS);
			failures++;
		}

		if (!PNG_EXAMPLE_CN_RS.equals(PNG_EXAMPLE_PY_RS))
			try{
				RecordStore.deleteRecordStore (PNG_EXAMPLE_PY_RS);
			}catch (RecordStoreException rse){
				System.out.println("Couldn't delete " + PNG_EXAMPLE_PY_RS);	
				failures++;
			}
		

		//NOW we reset our user data as well
		
		System.out.println("Erased record stores!");

		// The counters and media-store count are reset in both modes. The -1 server settings mean
		// "not known", which keeps generateReportForServer from sending the training-mode fields
		// until they are set again.
		generalParam.numFinished = 0;
		generalParam.numLearned  =0;
		generalParam.numPartiallyLearned = 0;
		generalParam.numUnlearned = 0;
		
		generalParam.numberOfMediaRecordStores = 0;

		//ask again about all server settings as well
		generalParam.serverLearnedCondition = -1;
		generalParam.serverStartTrainingMode = -1;
		generalParam.serverMasterTrainingMode = -1;

		// Only a full reset clears the statistics history and saves the parameters; with
		// cardsAndExamplesOnly, the history is kept.
		if (!cardsAndExamplesOnly){
			//reset stats
			generalParam.lastSixDays.removeAllElements();
			generalParam.lastSixWeeks.removeAllElements();
			generalParam.lastSixMonths.removeAllElements();
			generalParam.saveParam();
		}

		return "All card data removed from phone.";

	} //resetUser
	
	static Card retrieveNextValidCard(Card notThisCard){

		// Runs up to five passes. Each pass finds the NORMAL or WAKED_UP card with the smallest
		// lastModified whose tId was not chosen in an earlier pass. With learning cards stamped
		// 100, 200, 300, 400, 500 and 600, the candidates are 100 through 500. One is then drawn
		// at random, avoiding notThisCard when there are at least two candidates.
		System.out.println("Getting next card...");
		if (cardCache == null)
			buildCardCache();
		
		System.out.println(" - cache has " + cardCache.size() + " total elements");
		

		//first, we're interested in all cards learning/unlearned
		int count = 0;
		
	//go five times and take the oldest card out of this	
		Vector oldestCards = new Vector();
		
		
		// Slots start at 0, so a card with tId 0 counts as already chosen and is never picked.
		int [] usedIDs = new int [5];
		for (int j = 0; j < 5; j++)
			usedIDs[j] = 0;
		
		
		for (int i = 0; i < 5; i++){
		
			Card oldestCard = null;
			long oldestCardTime = 0;
			Enumeration cacheEnumeration= cardCache.elements();
			
			Card nextCard;
			eventloop:
			while(cacheEnumeration.hasMoreElements()){
			
				nextCard = (Card) cacheEnumeration.nextElement();
				
				//not learning?
				if (nextCard.status != Card.WAKED_UP_CARD && nextCard.status != Card.NORMAL_CARD)
					continue;
				
				//not older than the oldest one found so far?
				if (oldestCardTime != 0 && nextCard.lastModified >= oldestCardTime)
					continue;

				boolean used = false;
				// A tId chosen in an earlier pass jumps straight to the next card through the
				// labelled continue.
				for (int j = 0; j < 5; j++){
					if (nextCard.tId == usedIDs[j]){
						used = true;
						continue eventloop;
					}
				}					

				if (!used){
					System.out.println("The oldest is " + nextCard.transl + " and it wasn't yet selected.");
					//this is definitely older
					oldestCard = nextCard;
					oldestCardTime = nextCard.lastModified;
				}
			}
			
			if (oldestCard != null){
				System.out.println("The oldest unused was " + oldestCard.transl);
				oldestCards.addElement(oldestCard);
				// count grows only when a pass finds a card. Once a pass finds nothing, later
				// passes find nothing either, so the slots fill from index 0 with no gaps.
				usedIDs[count] = oldestCard.tId;
				count++;
			}
		
		}


		//if there is just one... pick that
		//if there are several, pick one at random that isn't notThisCard
		//if there is nothing, nothing is picked
		
		int numChoices = oldestCards.size(); 
		
		Card pickedCard = null;
		
		if (numChoices > 0){
		
			// A single candidate is returned even when it is notThisCard.
			if (numChoices == 1)
				pickedCard = (Card) oldestCards.elementAt(0);
			else{
				//was there a card involved in this?
				int notThisID;
				if (notThisCard == null) 
					notThisID = -1;
				else
					notThisID = notThisCard.tId;
				
				// The candidates have distinct tIds, so with two or more, at least one differs
				// from notThisID and the redraw loop ends.
				while (pickedCard == null || pickedCard.tId == notThisID){
					Random r = new Random();
					int someIndex = r.nextInt(oldestCards.size());
					pickedCard = (Card) oldestCards.elementAt(someIndex);
				}
			}
		}
		

		if (pickedCard != null)
			System.out.println(" - oldest card is: '" + pickedCard.transl + "' with a timestamp of " + pickedCard.lastModified + ".");
		else
			System.out.println(" - so there is nothing to select.");
		
		return pickedCard;

	} //retrieveNextValidCard


	static int numRecordsInRS(String rsName) {  
		// Returns the record count of the named store, or -1 when it cannot be opened or
		// enumerated. A missing store is created by openStore and counts 0.
		int count = 0;
		RecordEnumeration enumeration = null;
		RecordStore rs = null;
		
		try{
			openStore(rsName);
			if (openedStore == null) return -1;
			
			// Get an enumeration over all the records in the record store.
			enumeration = openedStore.enumerateRecords(null, null, false);
			// Count the number of items in the list and return it to caller.
			count = enumeration.numRecords();
		} 
		catch( RecordStoreException rse ) {
			return -1;
		}  
		  
		// Release the resources used by the enumeration.
		enumeration.destroy();          
		  
		return count;
	} 


	static int numCardsInRS(int maxStatus) {  
		// Counts cached cards whose status is at most maxStatus, which relies on the numeric order
		// of the Card status constants.
		if (cardCache == null)
			buildCardCache();
		int numCards = 0;
		Enumeration cards = cardCache.elements();
		Card card;
		while (cards.hasMoreElements()){
			card = (Card) cards.nextElement();
			if (card.status <= maxStatus)
				numCards++;
		}	
		return numCards;
	} 
	
	public static void bubbleSort(int a[], int n)
	{
		// Sorts a[0..n) ascending in place. After pass i, the i+1 largest values sit at the end.
		// For [3,1,2] with n 3, pass 0 swaps to [1,3,2] and then [1,2,3].
		int t = 0;
		
		for (int i = 0; i < n; i++)
		{
			for (int j=1;j<(n-i);j++)
			{
				//if number is greater than the one after it
				if (a[j-1] > a[j])
				{
					t = a[j-1];
					a[j-1] = a[j];
					a[j] = t;
				}
			}
		}
	}
	
	static int[] getNormalAndSleepingTrainingIDs(){
		if (cardCache == null)
			buildCardCache();
		// The array is sized with the same status test used in the fill loop, so every slot is
		// filled. The ids are then sorted ascending.
		int tId[] = new int[numCardsInRS(Card.SLEEPING_CARD)];
		int numMatching = 0;
		Enumeration cards = cardCache.elements();
		Card card;

		while (cards.hasMoreElements()){
			card = (Card) cards.nextElement();
			if (card.status <= Card.SLEEPING_CARD)	
				tId[numMatching++] = card.tId;
		}	

		bubbleSort(tId, tId.length);
		
		return tId;
	}	

	//make sure the commit happens
	static boolean commitCardCache(){

		// Serializes every cached card back to back in Hashtable enumeration order into one byte
		// array. That array becomes record 1 of an empty store, or overwrites the newest record,
		// which is the one buildCardCache reads. An empty cache writes a zero-length record, which
		// buildCardCache reads as no cards. Any exception, including a setRecord on a deleted id,
		// returns false.
		System.out.println("Committing card cache!");
	
	
		if ( cardCache == null)
			return false;

		//all records in one
		openStore(WORKING_RS);

		if (openedStore == null)
			return false;
		
		try{
		
			ByteArrayOutputStream cardBytes = new ByteArrayOutputStream();
			Enumeration cards = cardCache.elements();
			Card card;
			while (cards.hasMoreElements()){
				card = (Card) cards.nextElement();				
				cardBytes.write(card.serialize());
			}

			
			byte [] cardBytesArray = cardBytes.toByteArray();		
			
			System.out.println("Total card list is " + cardBytesArray.length + " bytes");
	
			if (openedStore.getNumRecords() == 0){
				openedStore.addRecord(cardBytesArray, 0, cardBytesArray.length);
			}else{
				openedStore.setRecord(openedStore.getNextRecordID() - 1, cardBytesArray, 0, cardBytesArray.length);			
			}

		}catch (Exception rnoe){
			return false;
		}
	
		return true;
	} // commitCardCache
	
	//make sure the commit happens
	static boolean commitExampleCache(){

		// Same single-record layout and rules as commitCardCache, for EXAMPLES_RS and the example
		// cache.
		System.out.println("Committing example cache!");
	
		if ( exampleCache == null)
			return false;

		//all records in one
		openStore(EXAMPLES_RS);

		if (openedStore == null)
			return false;
		
		try{
		
			ByteArrayOutputStream exampleBytes = new ByteArrayOutputStream();
			Enumeration examples = exampleCache.elements();
			Example example;
			while (examples.hasMoreElements()){
				example = (Example) examples.nextElement();
				exampleBytes.write(example.serialize());
			}

			
			byte [] exampleBytesArray = exampleBytes.toByteArray();		
			
			System.out.println("Total example list is " + exampleBytesArray.length + " bytes");
	
			if (openedStore.getNumRecords() == 0){
				openedStore.addRecord(exampleBytesArray, 0, exampleBytesArray.length);
			}else{
				openedStore.setRecord(openedStore.getNextRecordID() - 1, exampleBytesArray, 0, exampleBytesArray.length);			
			}

		}catch (Exception rnoe){
			return false;
		}
	
		return true;
	} // commitExampleCache
	
	
	//send a report with language data etc to server
	static synchronized String generateReportForServer(int xreg){	
	
		// Closing and refreshing the stores gives fresh per-store free and used figures before the
		// report is built. The report is one string of "&key=value" pairs starting with '&', and
		// per-card keys carry the card's position in the enumeration as a suffix.
		closeAllStores();
		refreshMediaStores();

		if (cardCache == null)
			buildCardCache();


		Enumeration allCards = cardCache.elements();

		String report = "";	
	
		long totalFree = 0;
		long totalUsed = 0;
	
		// The arrays were just sized by refreshMediaStores to numberOfMediaRecordStores, so every
		// index here is valid.
		for (int i = 0; i < generalParam.numberOfMediaRecordStores; i++){
			report = report + "&freeSpaceInStore" + i + "=" + _storesFreeMemory[i];
			report = report + "&usedSpaceInStore" + i + "=" + _storesUsedMemory[i];		
			
			totalFree += _storesFreeMemory[i];
			totalUsed += _storesUsedMemory[i];
		}
		report = report + "&totalFreeStoreSpace=" + totalFree;
		report = report + "&totalUsedStoreSpace=" + totalUsed;			
				
		// From the 30th synch on, this sets needToResetStore, which drops the per-card media
		// fields below. It is never cleared here.
		if (generalParam.numberOfSynchs > 29){
			System.out.println("<<<< IMPORTANT: " + generalParam.numberOfSynchs + 
											" have passed. We'll reset the stores now, and get all data again >>>>");
			generalParam.needToResetStore = true;
		}
		
	
		//we want to report all training cards		
		String cardLine = "";
		int cardIndex = 0;
		Card card;

		int reportingStatus;

		int brokenExamples = 0;
		int missingImages = 0;
		
		while (allCards.hasMoreElements()){	
			card = (Card) allCards.nextElement();
			cardLine = "";

			// The three local states below are sent as their PHONE_REQUEST codes; other statuses
			// are sent unchanged.
			reportingStatus = card.status;
			//the stati reported to the server map differently from the actual stati used in the code
			if (reportingStatus == Card.SLEEPING_CARD)
				reportingStatus = Card.PHONE_REQUEST_TO_SLEEP;
			else if (reportingStatus == Card.IN_PROCESS_TO_FINISH_CARD)
				reportingStatus = Card.PHONE_REQUEST_TO_FINISH;
			else if (reportingStatus == Card.IN_PROCESS_TO_BE_DELETED_CARD)
				reportingStatus = Card.PHONE_REQUEST_TO_REMOVE;
			
			// Lists "" and "," are skipped. Each example that is present with both images appends
			// "id,", giving for example ",4,14,".
			String listOfExamplesToReport = ",";
			if (card.listExampleIDs.length() > 1){
				Vector exampleIDsVector = generalParam.getArray(card.listExampleIDs, ",");
				Enumeration exampleIDs = exampleIDsVector.elements();
				int thisID;
				Example ex;
				while (exampleIDs.hasMoreElements()){
					thisID = ((Integer)exampleIDs.nextElement()).intValue();
					//I don't have it anyway, or it is missing media
					ex = CardStore.retrieveExample(thisID);
					// A missing example, or one with a zero image size, counts once in
					// brokenExamples and is left out of the list. Each zero image size also adds
					// one to missingImages, so an example with pngChinSize 0 and pngPinyinSize 10
					// adds 1 to each.
					if (ex == null || ex.pngChinSize == 0 || ex.pngPinyinSize == 0){
						if (ex != null && ex.pngChinSize == 0)
							missingImages++;
						if (ex != null && ex.pngPinyinSize == 0)
							missingImages++;
							
						brokenExamples++;
					}else{
						listOfExamplesToReport = listOfExamplesToReport +  thisID + ",";
					}
				}
			}

			//media sizes are only reported when the stores aren't about to be reset
			if (!generalParam.needToResetStore){ 

				// Card image gaps count toward missingImages only in this branch, so during a
				// pending reset they are not counted.
				cardLine = cardLine + "&aZi" + cardIndex + "=" + card.audioSize;	
				cardLine = cardLine + "&cPz" + cardIndex + "=" + card.pngChineseSize;		
				cardLine = cardLine + "&pPz" + cardIndex + "=" + card.pngPinyinSize;	
				
				if (card.pngChineseSize == 0)
					missingImages++;
					
				if (card.pngPinyinSize == 0)
					missingImages++;				
			
				//mark examples we have media for:
				cardLine = cardLine + "&exList" + cardIndex + "=" + listOfExamplesToReport;	
			
			}

			//regardless of reinstalls we report these fields:
			
			cardLine = cardLine + "&tId" + cardIndex + "=" + card.tId;				
			cardLine = cardLine + "&stat" + cardIndex + "=" + reportingStatus;
				
			cardLine = cardLine + "&nCR" + cardIndex + "=" + card.nCR;			
			cardLine = cardLine + "&nCW" + cardIndex + "=" + card.nCW;			
			cardLine = cardLine + "&nTR" + cardIndex + "=" + card.nTR;			
			cardLine = cardLine + "&nTW" + cardIndex + "=" + card.nTW;						
			cardLine = cardLine + "&nAR" + cardIndex + "=" + card.nAR;			
			cardLine = cardLine + "&nAW" + cardIndex + "=" + card.nAW;						
			cardLine = cardLine + "&nDR" + cardIndex + "=" + card.nDR;			
			cardLine = cardLine + "&nDW" + cardIndex + "=" + card.nDW;		
			cardLine = cardLine + "&tCR" + cardIndex + "=" + card.tCR;			
			cardLine = cardLine + "&tTR" + cardIndex + "=" + card.tTR;						
			cardLine = cardLine + "&tAR" + cardIndex + "=" + card.tAR;						
			cardLine = cardLine + "&tDR" + cardIndex + "=" + card.tDR;			
			
			//format date in seconds
			cardLine = cardLine + "&lMd" + cardIndex + "=" + card.lastModified / 1000;			

				
			cardLine = cardLine + "&tmd" + cardIndex + "=" + card.tmd;		
					
			report = report + cardLine;
			cardIndex++;
		}			
			
		// getProperty may return null, and then "null" is appended as the platform string.
		Runtime runt = Runtime.getRuntime();
		long freeRAMMemory = runt.freeMemory();
		long sysTime = System.currentTimeMillis();
		String phoneChars = "";
		try{
			 phoneChars = System.getProperty("microedition.platform");
		}catch (Exception e){}


		report = report + "&xreg=" + xreg;
		
		report = report + "&xyz=" + "ACCOUNT_ERROR";
		report = report + "&numTrainId=" + cardIndex;
		// Only uname and pw go through encodeValue; the other values are appended as they are.
		report = report + "&uname=" + encodeValue(generalParam.uname);		
		report = report + "&pw=" + encodeValue(generalParam.pw);	
		
		//we only report these fields if their value changed. So this will rarely be here
		if (generalParam.serverMasterTrainingMode > -1 && generalParam.serverMasterTrainingMode != generalParam.masterTrainingMode)
			report = report + "&masterTrainingMode=" + generalParam.masterTrainingMode;		
			
		// Each setting is sent only when the server value is known (above -1) and differs from the
		// local one.
		if (generalParam.serverStartTrainingMode > -1 && generalParam.serverStartTrainingMode != generalParam.startTrainingMode)
			report = report + "&startTrainingMode=" + generalParam.startTrainingMode;		
			
		if (generalParam.serverLearnedCondition > -1 && generalParam.serverLearnedCondition != generalParam.learnedCondition)
			report = report + "&learningCondition=" + generalParam.learnedCondition;
			
		report = report + "&localPhoneTime=" + sysTime;
		report = report + "&numDesiredActive=" + generalParam.numDesiredActive;
		report = report + "&freeRAM=" + freeRAMMemory;		
		report = report + "&canvasWidth=" + generalParam.screenWidth;
		report = report + "&canvasHight=" + generalParam.screenHight;	
		report = report + "&phoneChars=" + phoneChars;
		report = report + "&variant=TrainChinese_USB_WI";		
		report = report + "&JSR82=" + ((generalParam.actualBluetoothSupport) ? "1" : "0");

		report = report + "&tcSwVersion=" + generalParam.swVersion + ";java";
		report = report + "&brokenExamples=" + brokenExamples;
		report = report + "&missingImages=" + missingImages;	

		System.out.println("&brokenExamples=" + brokenExamples);
		System.out.println("&missingImages=" + missingImages);	

		report = report + "&lastSynchResult=" + generalParam.lastSynchResult;

		return report;
	}
 

	//escapes the characters that would split or change a report value
	static String encodeValue(String value){
		// Each of the four characters is replaced by '%' and its uppercase hex code: "a&b" becomes
		// "a%26b", "%" becomes "%25", and "+" becomes "%2B". All other characters, spaces
		// included, pass through unchanged.
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			if ("&=%+".indexOf(c) > -1) encoded.append('%').append(Integer.toHexString(c).toUpperCase());
			else encoded.append(c);
		}
		return encoded.toString();
	}

	//reads the used and free memory of all media stores
	static void refreshMediaStores(){
		// The arrays are reallocated at the current store count. Each MEDIA_i is opened, or
		// created if missing, and its sizes are read. A failure, including a null openedStore,
		// records 0 for both.
		_storesFreeMemory = null;
		_storesFreeMemory = new int[generalParam.numberOfMediaRecordStores];			

		_storesUsedMemory = null;
		_storesUsedMemory = new int[generalParam.numberOfMediaRecordStores];			
		
		for (int i =0; i < generalParam.numberOfMediaRecordStores; i++){	
			openStore("MEDIA_" + i);
			try{
				_storesFreeMemory[i] = openedStore.getSizeAvailable();
				_storesUsedMemory[i] = openedStore.getSize();
				System.out.println("MEDIA_" + i + "{used: " + _storesUsedMemory[i] + ", free: " + _storesFreeMemory[i] + "}" );
				
			}catch(Exception rsnoE){
				_storesFreeMemory[i] = 0 ;
				_storesUsedMemory[i] = 0 ;
				System.out.println("STORE NOT OPEN: MEDIA_" + i);
			}
		}
	}
	
	static Image loadMediaPNG(int mediaStore, int recordID){
	
		// Returns the decoded image, or null if the store cannot be opened, the record cannot be
		// read, or the bytes do not decode.
		openStore("MEDIA_" + mediaStore);		
	
		Image image= null;
	
		System.out.println("Fetching image " + recordID + " from MEDIA_" + mediaStore);
		try{
			byte [] recordData = openedStore.getRecord(recordID) ;
			image = Image.createImage( recordData, 0, recordData.length);
		}catch(Exception ex){ 					
			System.out.println(ex);
			if (openedStore != null)
				return null;
		}
	
		return image;
		
	} // loadMediaPNG
	
	
	
	static ByteArrayInputStream loadMediaMP3(int mediaStore, int recordID){

	// Wraps the whole record in a stream, or returns null on any failure.
	openStore("MEDIA_" + mediaStore);		

	
	System.out.println("Fetching MP3 stream " + recordID + " from MEDIA_" + mediaStore);
		try{
		return (new ByteArrayInputStream( openedStore.getRecord(recordID)));
		}catch(Exception ex){ 					
			System.out.println(ex);
			return null;
		}
	
	} // loadMediaMP3	
	
	
	
	//at index 0 is the store, at index 1 . the record id
	static int [] saveMedia(byte [] b, int length){
	
		// Picks the store with the most free space that exceeds length + 32. For length 1000 the
		// bar is 1032, so frees of [500, 5000, 3000] choose store 1. If none qualifies and the cap
		// allows it, five stores are added and the last new one is used. Returns {store,
		// recordId}, or {NO_STORE, NO_RECORD}.
		int chosenStore = NO_STORE;
		int recordID = NO_RECORD;

		
		//we find the store with the most space, sort of load balancing		
		int maximumFreeSpace = length + 32; //xtra 32 to establish store to put in
		
		//look at all those options
		for (int i = 0; i < generalParam.numberOfMediaRecordStores; i++){
			if (_storesFreeMemory[i] > maximumFreeSpace){
				maximumFreeSpace = _storesFreeMemory[i];
				chosenStore = i; 
			}
		}

		
		//no good option? -> create fresh stores
		if (chosenStore == NO_STORE && generalParam.numberOfMediaRecordStores < generalParam.MAX_NUMBER_OF_MEDIA_STORES){		
			
			int storesToAdd = 5; //stores are added 5 at a time
			// The bound does not change inside the loop, so exactly five indexes are cleared. With
			// 5 stores, MEDIA_5 to MEDIA_9 are deleted, the count becomes 10, the refresh creates
			// them, and store 9 is chosen.
			for (int i = generalParam.numberOfMediaRecordStores; i < generalParam.numberOfMediaRecordStores + storesToAdd; i++){
				System.out.println("[[ Deleting any potential content in store " + i + "]]");
				try{
					RecordStore.deleteRecordStore ("MEDIA_" + i);
				}catch (RecordStoreException rse){
					System.out.println("Couldn't delete MEDIA_" + i);	
				}
			}
			generalParam.numberOfMediaRecordStores += storesToAdd;
			refreshMediaStores();
			
			chosenStore = generalParam.numberOfMediaRecordStores - 1;
			System.out.println("[[ Added more RecordStores for more room! ]]");
		}
		
		
		
		//NOW ADD THE ACTUAL RECORD
		if (chosenStore != NO_STORE){
			openStore("MEDIA_" + chosenStore);
			try{	
				recordID = openedStore.addRecord(b, 0, length);
				System.out.println("Saved media in store " + chosenStore + " in record " + recordID);
			}catch (Exception uhoh){
				try{
					//try again with one byte less
					recordID = openedStore.addRecord(b, 0, length-1);
					System.out.println("Saved media on second attempt in store " + chosenStore + " in record " + recordID);
				}catch (Exception uhoh2){
					System.out.println("Couldn't save to media store " + chosenStore);
				}
			}
			
			// The estimate is lowered by length rather than re-read, which keeps later picks
			// spread across stores until refreshMediaStores runs again.
			_storesFreeMemory[chosenStore] -= length;
			System.out.println("Free memory in store " + chosenStore + " is now " + _storesFreeMemory[chosenStore]);
		
		//this here shouldn't usually happen...
		}else{
			System.out.println("Couldn't find a store with enough space!");
		}
		
		// When no record was written, the store is reported as NO_STORE too, so callers see both
		// sentinels together.
		if (recordID == NO_RECORD)
			chosenStore = NO_STORE;
		
		return new int[]{chosenStore, recordID};
		
	} //saveMedia
	
	static boolean removeMedia(int mediaStore, int recordID){

		// Returns true only after deleteRecord succeeds; a RecordStoreException from opening or
		// deleting returns false.
		if (recordID == NO_RECORD)
			return false;
		
		//delete the record
		try{
			System.out.println("Removing record " + recordID + " from store " + mediaStore);
			openStore("MEDIA_" + mediaStore);
			openedStore.deleteRecord(recordID);
			return true;
		}catch (RecordStoreException ex){
			System.out.println("FAILED! FAILED! FAILED!");
			return false;
		}	
	} //removeMedia


}// class end
