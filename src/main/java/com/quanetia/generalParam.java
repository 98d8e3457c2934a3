package com.quanetia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**************************************************************************************************************/
class generalParam {

    //Variables
    public static boolean readingSampleSet = false;
    public static boolean newerVersionAvailable;
    public static String latestVersion;
    public static boolean actualBluetoothSupport;
    public static String lastSynchResult = "";
    
    public static int daysSinceLastOpened = 0;
    
    static final String[] monthNames = {"January", "February", "March", "April", "May", "June",
                                  "July", "August", "September", "October", "November", "December"};
    static final String[] shortMonthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                              "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    
    
    
    static int numDesiredActive = 20;						//Default number of active cards at any time
    static short startTrainingMode = 1;						//Starting training mode
    static short serverStartTrainingMode = -1;
    static int masterTrainingMode = 29;						//Initial training modes for answers
                                                                                //and questions
    static int serverMasterTrainingMode = -1;
    static int learnedCondition = 1;						//Condition for card to be learned
    static int serverLearnedCondition = -1;
    static int daysBetweenRep = 7;						//Days between repetitions
    static int numberOfRep = 3;							//Number of repetitions (maximum value)
    

    static final int MAX_NUMBER_OF_MEDIA_STORES = 50;
    static final int DEFAULT_NUMBER_OF_MEDIA_STORES = 0;
    static int numberOfMediaRecordStores = DEFAULT_NUMBER_OF_MEDIA_STORES;
            
    
    //Current state
    public static final int stateNormal = 0;
    public static final int stateReadFromCard = 1;
    public static final int stateNewUser = 2;
    public static final int stateUpdated = 3;
    
    static int state = stateNewUser;					//Starts as a new user
    
    
    
    static String rootDirName = "";		    			//Current root directory name

    //Whether to move screen smoothly when scrolling chapters
    static boolean smoothScrolling = true;				//On by default

    //Initial voice level
    static int voiceLevel = 100;					

    //Username and password
    static String uname = "";
    static String pw = "";

    //Set information
    static int trainingIdOfCardBeeingShown = 0;                 	//Index in the sets pointing to card beeing shown (safe)
    static int numFinished = 0;					//Card index in the active set pointing to last card
                                                                //finished
    static String aux = null;                                   //Auxiliar variable

    static String swVersion;                             	    //Need this to return to last card beeing shown if version is the same

    //Screen information
    static int screenWidth = 100, screenHight = 80;

    
    //Number of synchronizations occurred so far
    static int numberOfSynchs = 0;  
    
        
    static boolean needToResetStore = false;                                    //Helper to recover from record store loss or other errors
    static boolean nearlyFull = false;                                          //Is this record store nearly full?
    

    //Favourite synchronization URL's
    static Vector favouriteSynchs = new Vector(5);

    //When was the last synch (UTC time)
    static long lastSynchDate = 0;
	
    //Current learned/partially/unlearned
    static int numLearned = 0;
    static int numPartiallyLearned = 0;
    static int numUnlearned = 0;
    
    //Sound state: 0 (first time), 1 (just got a new set), 2 (any number of times after that)
    static int hasNeverPlayedSoundBefore = 1;
    
    //Snapshots. We store the three last timeframes so that we can cumulative estimate the learning on demand.
    // Snapshots are: last six days, last six weeks (counted from the last synch date), last six calendar months
    static Vector lastSixDays = new Vector(6);                        //Timestamps for today, yesterday, day before, day before, etc. (=end of)
    static Vector lastSixWeeks = new Vector(6);                       //Timestamps for last six 7-day periods (=end of)
    static Vector lastSixMonths= new Vector(6);       
    
/**************************************************************************************************************/

/**************************************************************************************************************/
    //Saves current session parameters into permanent memory (as a record store)
    static void saveParam(){

	// Any failure while opening or writing is only printed. The parameters then stay unsaved and
	// no error reaches the caller.
	RecordStore rs = null;
	try{
            System.out.println("Saving PARAMS");

            byte[] record = serialize();

            //Open record store (create if necessary)
            try{
                rs = RecordStore.openRecordStore("parameters", true);
            }catch(Exception e){
                e.printStackTrace();
            }

            //Store the record (single record store)
            int numRecords = rs.getNumRecords();
            System.out.println("Currently "+numRecords+" records in generalParams store.");
            // The store holds a single record. It is overwritten in place, taking the id just
            // below the next free id as that record's id.
            if (numRecords > 0) rs.setRecord(rs.getNextRecordID()-1, record, 0, record.length);
            else rs.addRecord(record, 0, record.length);
	}catch(Exception ex){
            ex.printStackTrace();
	}finally{
            try{ if (rs != null) rs.closeRecordStore(); }catch(Exception e){ }
	}
    }
/**************************************************************************************************************/
/**************************************************************************************************************/
    //Retrieves session parameters from permanent memory (record store)
    static void retrieveParam(){
		
	RecordStore rs = null;
	try{
            byte[] record;
            
            //Open record store
            rs = RecordStore.openRecordStore("parameters", true);

            //Retrieve the record (single record store)
            if (rs.getNumRecords() > 0){
                // The same id rule as in saveParam: the record read is the one just below the next
                // free id.
                int recordId = rs.getNextRecordID()-1;
                record = rs.getRecord(recordId);
                deSerialize(record);
            }
                
	}catch(Exception ex){
            ex.printStackTrace();
	}finally{
            try{ if (rs != null) rs.closeRecordStore(); }catch(Exception e){ }
	}

    }    
/**************************************************************************************************************/ 

/**************************************************************************************************************/    
    //Writes the parameters into a byte array
    private static byte[] serialize() throws Exception{
	
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	DataOutputStream dbos = new DataOutputStream(bos);
		
	dbos.writeShort(startTrainingMode);
	dbos.writeInt(masterTrainingMode);
	dbos.writeInt(learnedCondition);
	dbos.writeInt(daysBetweenRep);
	dbos.writeInt(numberOfRep);
	dbos.writeInt(state);
	dbos.writeInt(voiceLevel);	
	dbos.writeInt(screenHight);
	dbos.writeInt(screenWidth);
	dbos.writeUTF(uname);
	dbos.writeUTF(pw);	
	dbos.writeUTF(rootDirName);
        
        //Statistics counters
        dbos.writeLong(lastSynchDate);
        dbos.writeInt(numLearned);
        dbos.writeInt(numPartiallyLearned);
        dbos.writeInt(numUnlearned);
        dbos.writeInt(trainingIdOfCardBeeingShown);
        dbos.writeInt(numDesiredActive);
        dbos.writeBoolean(smoothScrolling);
        dbos.writeInt(hasNeverPlayedSoundBefore);
	
        //Favourite synchs are saved one string each, followed by an end marker
        for (int i=0; i<favouriteSynchs.size(); i++){
            dbos.writeUTF((String)favouriteSynchs.elementAt(i));
        }
        dbos.writeUTF("//END-SYNCHS//");

        //Snapshots, each saved in its string form, followed by an end marker
        for (int i=0; i<lastSixDays.size(); i++){
            dbos.writeUTF(((Snapshot)lastSixDays.elementAt(i)).toString());
        }
        dbos.writeUTF("//END-DAYS//");
        for (int i=0; i<lastSixWeeks.size(); i++){
            dbos.writeUTF(((Snapshot)lastSixWeeks.elementAt(i)).toString());
        }
        dbos.writeUTF("//END-WEEKS//");
        for (int i=0; i<lastSixMonths.size(); i++){
            dbos.writeUTF(((Snapshot)lastSixMonths.elementAt(i)).toString());
        }
        dbos.writeUTF("//END-MONTHS//");
        dbos.writeInt(numberOfSynchs);
        dbos.writeUTF(lastSynchResult);
        
        dbos.writeInt(serverLearnedCondition);
        dbos.writeInt(serverMasterTrainingMode);
        dbos.writeShort(serverStartTrainingMode);
        
        
	//Storing software version to return to last card beeing shown after
	//reinstalling the application
	dbos.writeUTF(swVersion);

	dbos.writeInt(numberOfMediaRecordStores);
        
	return bos.toByteArray();
    }
/**************************************************************************************************************/   
    
/**************************************************************************************************************/
    public static Calendar endOfDay(Date date){
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        result.set(Calendar.HOUR_OF_DAY, 23);
        result.set(Calendar.MINUTE,59);
        result.set(Calendar.SECOND,55); 
        result.set(Calendar.MILLISECOND,0);
        return result;
    }
/**************************************************************************************************************/
        
/**************************************************************************************************************/
    //Altera o timestamp do último indivíduo das amostras
    public static void saveTodayStats(){
        
       int n;
       long now;
              
        n = lastSixDays.size();  
        now = new Date().getTime();
        now = new Date().getTime();
        //When upgrading, or if something irregular happens this size will be 0, hence the test
        if(n>0) {
           ((Snapshot)lastSixDays.elementAt(n-1)).timestamp = now; 
           ((Snapshot)lastSixDays.elementAt(n-1)).numberOfFinished = numLearned; 
           ((Snapshot)lastSixDays.elementAt(n-1)).numberOfUnlearned = numUnlearned; 
           ((Snapshot)lastSixDays.elementAt(n-1)).numberOfPartiallyFinished = numPartiallyLearned; 
        }

        n = lastSixWeeks.size();
        if(n>0) {
           ((Snapshot)lastSixWeeks.elementAt(n-1)).timestamp = now; 
           ((Snapshot)lastSixWeeks.elementAt(n-1)).numberOfFinished = numLearned; 
           ((Snapshot)lastSixWeeks.elementAt(n-1)).numberOfUnlearned = numUnlearned; 
           ((Snapshot)lastSixWeeks.elementAt(n-1)).numberOfPartiallyFinished = numPartiallyLearned; 
        }
            
        n = lastSixMonths.size();
        if(n>0) {
           ((Snapshot)lastSixMonths.elementAt(n-1)).timestamp = now; 
           ((Snapshot)lastSixMonths.elementAt(n-1)).numberOfFinished = numLearned; 
           ((Snapshot)lastSixMonths.elementAt(n-1)).numberOfUnlearned = numUnlearned; 
           ((Snapshot)lastSixMonths.elementAt(n-1)).numberOfPartiallyFinished = numPartiallyLearned; 
        }
    }
/**************************************************************************************************************/

    
/**************************************************************************************************************/
    //Reads the parameters back from a byte array and shifts the snapshots up to the current date

    private static void deSerialize(byte[] record) throws Exception{

	ByteArrayInputStream bis = new ByteArrayInputStream(record);
	DataInputStream dbis = new DataInputStream(bis);
			
	//Start as a new user; once the leading fields have been read, mark as updated.
	//The saved state is only restored if the software version is unchanged.
	state = stateNewUser;
        
	startTrainingMode = dbis.readShort();
	masterTrainingMode = dbis.readInt();
	learnedCondition = dbis.readInt();
	daysBetweenRep = dbis.readInt();
	numberOfRep = dbis.readInt();
            
            
	// Reaching this line means the core training settings were read, so the user counts as
	// updated, not new. The saved state is held back and only applied further down if the stored
	// software version equals swVersion.
	state = stateUpdated;
	int savedState = dbis.readInt();

	voiceLevel = dbis.readInt();
	screenHight = dbis.readInt();
	screenWidth = dbis.readInt();
	uname = dbis.readUTF();
	pw = dbis.readUTF();
	rootDirName = dbis.readUTF();
        
        //Statistics counters
        lastSynchDate = dbis.readLong();
        numLearned = dbis.readInt();
        numPartiallyLearned = dbis.readInt();
        numUnlearned = dbis.readInt();
        trainingIdOfCardBeeingShown = dbis.readInt();
        numDesiredActive = dbis.readInt();
        smoothScrolling = dbis.readBoolean();
        // Older records stop somewhere in this block. The EOF raises an IOException, which jumps
        // to the catch below, so later fields keep their current values and the snapshot shifting
        // after the catch still runs.
        try{
        hasNeverPlayedSoundBefore = dbis.readInt();
        //Favourite synchs, stored one string each up to an end marker
        String s;
        favouriteSynchs = new Vector(5);
        //Reading past the end of an older record throws an IOException, which skips the rest of the
        //fields here; whatever was read so far is kept.
        while (true){
            s = dbis.readUTF(); 
            // "//END//" is accepted as well as the list's own marker, so a record using that
            // single marker still reads.
            if (s.equals("//END-SYNCHS//") ||
                s.equals("//END//")) break;
            else
                favouriteSynchs.addElement(s);
        }
            
        
        //Snapshots are read the same way, each list up to its end marker
        lastSixDays = new Vector(6);
        while (true){
           s = dbis.readUTF(); 
           if (s.equals("//END-DAYS//") ||
               s.equals("//END//")) break;
           else
                lastSixDays.addElement(new Snapshot( Long.parseLong(generalParam.getParameterFromString(s, "TS")), 
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOF")), 
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOPF")),
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOL"))));        
        }
        lastSixWeeks = new Vector(6);
        while (true){
           s = dbis.readUTF(); 
           if (s.equals("//END-WEEKS//") ||
               s.equals("//END//")) break;
           else
                lastSixWeeks.addElement(new Snapshot( Long.parseLong(generalParam.getParameterFromString(s, "TS")), 
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOF")), 
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOPF")),
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOL"))));        

        }
        
        lastSixMonths = new Vector(6);
        while (true){
           s = dbis.readUTF(); 
           if (s.equals("//END-MONTHS//") ||
               s.equals("//END//")) break;
           else
                lastSixMonths.addElement(new Snapshot( Long.parseLong(generalParam.getParameterFromString(s, "TS")), 
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOF")), 
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOPF")),
                                                     Integer.parseInt(generalParam.getParameterFromString(s, "NOL"))));        

        }
        numberOfSynchs = dbis.readInt();
        lastSynchResult = dbis.readUTF();
        
        serverLearnedCondition = dbis.readInt();
        serverMasterTrainingMode = dbis.readInt();
        serverStartTrainingMode = dbis.readShort();

	//Retrieving previous software version stored from last save to check if it is the same
	String previousSwVersion = dbis.readUTF();
	// The saved state is restored only when the version is unchanged. Otherwise state stays
	// stateUpdated.
	if (previousSwVersion.equals(swVersion)) state = savedState;
        
        numberOfMediaRecordStores = dbis.readInt();
        System.out.println ("End of recorstore (clean)");
        }catch(IOException e){ System.out.println ("End of recorstore (dirty)"); }
        
         //Finally, test the savedDate vs. the current date to find out how many windows of 24 hours since last saved is (in days)

        
        if(lastSixDays.size()>0) {
            
       
        
            // The shifting below uses setElementAt on slots 0 to 5, so each list must already hold
            // six snapshots. Slot 5 is the most recent one.
            Snapshot mostRecentSnapshot = (Snapshot)lastSixDays.elementAt(lastSixDays.size()-1);
            // Every time is moved to the same end of day, so two instants on the same calendar day
            // compare equal and their difference is a whole number of days.
            Calendar calToday    = endOfDay(new Date());
            Calendar calRecent   = endOfDay(new Date(mostRecentSnapshot.timestamp));
            Calendar calLastSynchDate = endOfDay(new Date(lastSynchDate));
            
            System.out.println ("Last synch date was "+calLastSynchDate.getTime());
            System.out.println ("Last snapshot update was "+calRecent.getTime());
            System.out.println ("Today is "+calToday.getTime());
            
            // Same day: slot 5 is current and the lists are left unchanged. daysSinceLastOpened
            // also keeps its previous value.
            if (calRecent.getTime().equals(calToday.getTime())) { 
                System.out.println("Last snapshot date is current, no need to do anything else."); 
                return; 
            }
            
            else if(calRecent.getTime().getTime()>calToday.getTime().getTime()) {
                System.out.println("Snapshot is in the future! Bailing...");
                return;
            }
            
            
            //days
            int dToday  = calToday.get(Calendar.DATE);
            int mToday  = calToday.get(Calendar.MONTH)+1;
            int yToday  = calToday.get(Calendar.YEAR);
            // Whole weeks from the last synch to today, by integer division. For example, 20 days
            // after lastSynchDate gives 1728000000 ms / 604800000 = week 2. Weeks are counted from
            // lastSynchDate, not from calendar weeks.
            int wToday = new Double(Math.floor( ((calToday.getTime().getTime()-lastSynchDate)/60/60/24/7/1000))).intValue();
            
            int dRecent = calRecent.get(Calendar.DATE);
            int mRecent = calRecent.get(Calendar.MONTH)+1;
            int yRecent = calRecent.get(Calendar.YEAR);
            int wRecent = new Double(Math.floor( ((calRecent.getTime().getTime()-lastSynchDate)/60/60/24/7/1000))).intValue();
            System.out.println ("Today is "+dToday+" (week "+wToday+")/"+mToday+"/"+yToday);

            //Total number of months (calendar months) tolerant of trans year boundaries:
            int diffMonths = (mToday-mRecent)+12*(yToday-yRecent);
            
            //Number of days between the two end-of-day times, rounded: a daylight-saving change makes a day 23 or 25 hours
            int diffDays = new Double(Math.floor( ((calToday.getTime().getTime() - calRecent.getTime().getTime() + 43200000)/86400000))).intValue();
            int diffWeeks = wToday - wRecent;
            
            daysSinceLastOpened = diffDays;
            
            boolean monthGap = (mRecent != mToday) || (yRecent != yToday);
            boolean weekGap = diffWeeks > 0;
            // A change of month or year always counts as a day gap.
            boolean dayGap = monthGap || (diffDays>1) || (dRecent != dToday);
            
            System.out.println ("The previous updated snapshot was in week "+wRecent+" since synch. It's now week "+wToday+". "+diffDays+
            " day changes, "+diffWeeks+" week changes and "+diffMonths+" month changes have elapsed since then.");
            
            //Snapshot of the current counters, used to fill the new slots
            Snapshot snapshotNow = new Snapshot(calToday.getTime().getTime(), numLearned, numPartiallyLearned, numUnlearned);
            
            if(dayGap) {
                // The first slot is dated five days before today, and each later slot is one day
                // after the previous one, so slot 5 lands on today. 5*24*60*60*1000 = 432000000
                // still fits in an int, so the int product does not overflow before it is widened
                // to long.
                long snapshotDate = calToday.getTime().getTime() - 5 * 24 * 60 * 60 * 1000;
                for (int day = 0; day < 6; day++){
                    // Slot "day" takes the snapshot that was diffDays places newer. For example,
                    // with diffDays = 2, slot 0 gets the old slot 2 and slot 2 gets the old slot
                    // 4. Any slot whose source would be 5 or beyond gets the current counters.
                    int oldPosition = day+diffDays;
                    //Shift older snapshots down; slots beyond them get the current counters
                    
                    if(oldPosition < 5) lastSixDays.setElementAt(lastSixDays.elementAt(oldPosition),day);
                    else lastSixDays.setElementAt
                                    (new Snapshot(snapshotDate,
                                     snapshotNow.numberOfFinished,
                                     snapshotNow.numberOfPartiallyFinished,
                                     snapshotNow.numberOfUnlearned), day);
                    snapshotDate = snapshotDate + 24*60*60*1000;
                }
            }
            
            if(weekGap){
                // The start is lastSynchDate plus wToday weeks, then moved back five weeks, so
                // slot 5 falls in the current 7-day window counted from the synch. The 604800000
                // ms week still fits in an int.
                long snapshotDate = lastSynchDate;
                for(int i=0; i< wToday; i++) snapshotDate += 7*24*60*60*1000;
                for(int i=0; i<5; i++) snapshotDate -= 7*24*60*60*1000;
                for (int week = 0; week < 6; week++){
                    // This works the same way as the day shift: a source at 5 or beyond, including
                    // the old slot 5, is replaced by the current counters.
                    int oldPosition = week+diffWeeks;
                    if(oldPosition < 5) lastSixWeeks.setElementAt(lastSixWeeks.elementAt(oldPosition),week);
                    else lastSixWeeks.setElementAt
                                     (new Snapshot(snapshotDate,
                                      snapshotNow.numberOfFinished,
                                      snapshotNow.numberOfPartiallyFinished,
                                      snapshotNow.numberOfUnlearned), week);
                    snapshotDate = snapshotDate + 7*24*60*60*1000;
                }
            }
            
            if(monthGap){
                int yThen = yToday; int mThen = mToday - 5;
                if(mThen<0){ mThen = 12+mThen; yThen--; } 
 
                // This is the same Calendar object as calToday, so the set() calls below change
                // calToday too. calToday is not read after this point.
                Calendar calSnapshot = calToday;
                calSnapshot.set(Calendar.DATE, 1);
                calSnapshot.set(Calendar.MONTH, mThen);
                calSnapshot.set(Calendar.YEAR, yThen);
                // The first month slot is dated at the end of the day before the first of the
                // chosen month.
                long snapshotDate = endOfDay(new Date(calSnapshot.getTime().getTime() - 1 * 24 * 60 * 60 * 1000)).getTime().getTime();
                for (int month = 0; month < 6; month++){
                    // With diffMonths = 1, slots 0 to 3 take the old slots 1 to 4, and slots 4 and
                    // 5 get the current counters.
                    int oldPosition = month+diffMonths;
                    if(oldPosition < 5) lastSixMonths.setElementAt(lastSixMonths.elementAt(oldPosition),month);
                    else lastSixMonths.setElementAt
                                     (new Snapshot(snapshotDate,
                                           snapshotNow.numberOfFinished,
                                           snapshotNow.numberOfPartiallyFinished,
                                           snapshotNow.numberOfUnlearned), month);
                    // Each month slot is placed 27 days after the previous one.
                    for(int i=0;i<27;i++){
                        snapshotDate = snapshotDate + 1*24*60*60*1000;
                    }
                }
            }
            
        }
        
    }
/**************************************************************************************************************/

/**************************************************************************************************************/
    //Converts a long timestamp to a yyyy-mm-dd string
    static public String dateToString(long date){
        Calendar c = Calendar.getInstance(); 
	c.setTime(new Date(date)); 
	int y = c.get(Calendar.YEAR);
	int m = 1+c.get(Calendar.MONTH);
	int d = c.get(Calendar.DAY_OF_MONTH);
        // The month and day are zero-padded to two digits. For example, year 2024, month 3, day 7
        // becomes "2024-03-07".
        String t = (y<10?"0":"")    + y + "-" +
                   (m<10?"0":"")    + m + "-" +
                   (d<10?"0":"")    + d;
        return t;
    }
/**************************************************************************************************************/

/**************************************************************************************************************/    
    static public String getMonthName(long timestamp, boolean shortName){
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(timestamp));
        // Calendar.MONTH is 0-based, which matches the array index directly.
        if(shortName) return shortMonthNames[c.get(Calendar.MONTH)];
        else return monthNames[c.get(Calendar.MONTH)];
    }
/**************************************************************************************************************/    
    
/**************************************************************************************************************/    
    static public int getDayOfMonth(long timestamp){
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(timestamp));
        return c.get(Calendar.DAY_OF_MONTH);
    }
/**************************************************************************************************************/     

    
/**************************************************************************************************************/	
    static Vector getArray(String s, String token){
	String token2 = ",";
	int index;

        //If there is nothing to do, return null
        if (s.equals("")) return null;	
	
	//Check if last character in string is the specified token. If not, add an additional
	//token2
	if (!s.endsWith(token)) s = s + token2;
	
        //If string is blank now, return null. If it starts with the specified token,
        //cut it.
	if (s.equals("")) return null;
	if (s.startsWith(token)){ 
            // Only one character is removed, so this cut matches a token of length one.
            s = s.substring(1);

        }
	
	//Process the string into a vector containing the corresponding 
	//integers
	Vector nodes = new Vector();
	index = s.indexOf(token);
	if (index == -1) return null;
	while (index > -1){
		nodes.addElement(Integer.valueOf(s.substring(0, index)));	
		s = s.substring(index + token.length());	
		index = s.indexOf(token);
	}
		
	return nodes;
    }
/**************************************************************************************************************/
    public static String getSerialized(){
    //Used to be able to perform tests on record store serialization
     String result;
     try {
        result = new String(serialize());
     }catch(Exception e){result=e.toString(); }
     return result;
    }
    
    public static String getParameterFromString(String code, String param){
         // The parameter string uses the form "|KEY=value|KEY=value". The appended "|" ends the
         // last value. For example, "|TS=5|NOF=2" with "NOF" gives "2".
         String search = "|"+param+"=";
         String searchIn = code+"|";
         //Now for extraction
         String fromParam = searchIn.substring(searchIn.indexOf(search)+search.length());
         return fromParam.substring(0, fromParam.indexOf("|"));
    }
}
/**************************************************************************************************************/
