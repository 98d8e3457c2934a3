package com.quanetia;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds one flash card's text, media record locations and per-mode right/wrong counters, plus its
 * scheduling status.
 */
class Card {
	//each practice type has a key int
	static final short trainingModeTranslation=0; //translation
	static final short trainingModeReading=2; //Character + Pinyin
	static final short trainingModeRecognition=3; //Character -> Click Pinyin
	static final short trainingModeDictation=4; //sound wave -> Character, Pinyin, Translation
	
	//card statuses
	static final int NORMAL_CARD=0;
	static final int WAKED_UP_CARD=1; // Plugin ensures it is 'short asleep' then 'just wake up'
	static final int SYSTEM_CARD=2; //To mask example cards from deck statistics
	static final int PROMOTION_CARD=3;
	static final int SLEEPING_CARD=6; //Card is set to sleep according to its TMD
	//process statuses
	static final int IN_PROCESS_TO_FINISH_CARD=8;
	static final int IN_PROCESS_TO_BE_DELETED_CARD=9;
	
	//card status was modified by user via Phone
	static final int PHONE_REQUEST_TO_FINISH=18;
	static final int PHONE_REQUEST_TO_REMOVE=19;
	static final int PHONE_REQUEST_TO_SLEEP=16;
	
	//On server you can set cards to be removed, or sleep, in both cases identified by a unique number instead
	//of hash, but in the server, an additional status code is used. We treat just like "removed from phone"
	static final int SERVER_REQUEST_TO_SLEEP=26;
	static final int SERVER_REQUEST_TO_WAKE_UP=20; //server request to wake up, phone removes its last modified day
												   //and changes this card state, according to number of passes
	//phone transitions from marked for deletion to "removed from phone" status when it receives the "TO_ADD" request
	//from server, and it will display it like that, because a card marked to be deleted will still show up until user sync with server
	static final int SERVER_REQUEST_TO_DELETE=29; //status code sent from server to tell phone to mark for deletion

	
	//Card Object Data
	String chin;
	String pinyin;
	String transl;
	int tId;
	int audioRSId;
	int audioStore;
	int pngChinRsId;
	int pngChinStore;
	int pngPinyinRsId;
	int pngPinyinStore;
	
	//Stats Data
	short nCR; //right
	short nCW; //wrong
	short tCR; //if right, last correct, if wrong, wrongtime
	
	short nTR;
	short nTW;
	short tTR; //if right, last correct, if wrong, wrongtime

	short nAR;
	short nAW;
	short tAR; //if right, last correct, if wrong, wrongtime
	
	short nDR;
	short nDW;
	short tDR; //if right, last correct, if wrong, wrongtime
		
	long lastModified; //time of last modification
	int status; //status NORMAL_CARD, WAKED_UP_CARD, SYSTEM_CARD, SLEEPING_CARD, ...
	String listExampleIDs; //list of concatenated IDs shared by the same category.
	short tmd; //TimeInDays
	short numPasses;
	short sleepingDays; // days card was set to sleep last time by the user
	
	//auxiliary variables
	int audioSize;
	int pngPinyinSize;
	int pngChineseSize;
	boolean markedForDeletion=false;
	
	Card(){
		chin="";
		pinyin="";
		transl="";
		tId=0;
		// -1 marks that no audio or image record is attached.
		audioRSId=CardStore.NO_RECORD;
		pngChinRsId=CardStore.NO_RECORD;
		pngPinyinRsId=CardStore.NO_RECORD;
		audioSize=0;
		pngPinyinSize=0;
		pngChineseSize=0;
		
		
		nCR=0;
		nCW=0;
		tCR=0;
		nTR=0;
		nTW=0;
		tTR=0;
		nAR=0;
		nAW=0;
		tAR=0;
		nDR=0;
		nDW=0;
		tDR=0;
		
		//Update lastModified with current time
		lastModified=System.currentTimeMillis(); 
		status=NORMAL_CARD;
		// The list starts as a lone comma so IDs can be appended or searched as comma-delimited
		// entries.
		listExampleIDs=",";
		sleepingDays=0;
		numPasses=0;
		tmd=0;
	
	}
	
	/**
	 * The field order here must match deSerializeFromInputStream exactly, since the stored bytes
	 * carry no field names or version.
	 */
	byte[] serialize()throws Exception{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dbos=new DataOutputStream(bos);
        // writeUTF fails for strings longer than 65535 encoded bytes, so very long text cannot be
        // stored.
        dbos.writeUTF(chin);
        dbos.writeUTF(pinyin);
        dbos.writeUTF(transl);
        dbos.writeInt(tId);
        dbos.writeInt(audioRSId);
        dbos.writeInt(audioStore);
        dbos.writeInt(pngChinRsId);
        dbos.writeInt(pngChinStore);
        dbos.writeInt(pngPinyinRsId);
        dbos.writeInt(pngPinyinStore);
        dbos.writeInt(audioSize);
        dbos.writeInt(pngPinyinSize);
        dbos.writeInt(pngChineseSize);
        dbos.writeShort(nCR);
        dbos.writeShort(nCW);
        dbos.writeShort(tCR);
        dbos.writeShort(nTR);
        dbos.writeShort(nTW);
        dbos.writeShort(tTR);
        dbos.writeShort(nAR);
        dbos.writeShort(nAW);
        dbos.writeShort(tAR);
        dbos.writeShort(nDR);
        dbos.writeShort(nDW);
        dbos.writeShort(tDR);
        dbos.writeLong(lastModified);
        dbos.writeInt(status);
        dbos.writeShort(tmd);
        dbos.writeShort(numPasses);
        dbos.writeShort(sleepingDays);
        dbos.writeUTF(listExampleIDs);
       return bos.toByteArray();
	
	}//serialize
	
	//read a card from dbis
	public static Card deSerializeFromInputStream(DataInputStream dbis)throws IOException{
		Card car;

        // The constructor sets lastModified to the current time and defaults, but every field is
        // then overwritten from the stream.
        car=new Card();

        // markedForDeletion is not part of the serialized form, so it always starts false after
        // loading.
        car.markedForDeletion=false;
	
        car.chin=dbis.readUTF();
        car.pinyin=dbis.readUTF();
        car.transl=dbis.readUTF();
        car.tId=dbis.readInt();
        car.audioRSId=dbis.readInt();
        car.audioStore=dbis.readInt();
        car.pngChinRsId=dbis.readInt();
        car.pngChinStore=dbis.readInt();
        car.pngPinyinRsId=dbis.readInt();
        car.pngPinyinStore=dbis.readInt();
        car.audioSize=dbis.readInt();
        car.pngPinyinSize=dbis.readInt();
        car.pngChineseSize=dbis.readInt();
        car.nCR=dbis.readShort();
        car.nCW=dbis.readShort();
        car.tCR=dbis.readShort();
        car.nTR=dbis.readShort();
        car.nTW=dbis.readShort();
        car.tTR=dbis.readShort();
        car.nAR=dbis.readShort();
        car.nAW=dbis.readShort();
        car.tAR=dbis.readShort();
        car.nDR=dbis.readShort();
        car.nDW=dbis.readShort();
        car.tDR=dbis.readShort();
        car.lastModified=dbis.readLong();
        car.status=dbis.readInt();
        car.tmd=dbis.readShort();
        car.numPasses=dbis.readShort();
        car.sleepingDays=dbis.readShort();
        // Reading past the end of the data throws an EOFException, so records written with fewer
        // fields cannot be loaded.
        car.listExampleIDs=dbis.readUTF();
         
        return car;
	}//method
}//class
