/*
 * Collects and shows debug text through static state, in a way chosen by the mode set in init.
 * init stores the MIDlet and its Display and, only in DB_ALERT mode, creates a List with a Close
 * command. println then routes each line by mode: to that List, to the accumulated message, or to
 * standard output. show presents the message as an Alert or prints it, and the alert methods
 * replace the message before showing it.
 */
package com.quanetia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class DebugWindow {
	// Modes
	public static final int DB_ALERT = 0;
	public static final int DB_BLUETOOTH = 1;
	public static final int DB_EMULATOR = 2;
	public static final int DB_TICKER = 3;
	static int defaultMode = DB_BLUETOOTH;
	
	static List debugList;
	static MIDlet app;
	static Display screen;
	static Command closeCommand;
	/**
	 * Stays -1 until init runs; -1 matches no case, so println and show do nothing before then.
	 */
	static int mode=-1;
	static String message;

	public static void clear(){
		if (debugList != null){
			debugList.deleteAll();
		}
	}
	
	/**
	 * Switches mode for this one show and restores it afterwards; the message gathered by println
	 * is overwritten, not appended to.
	 */
	public static void alert(String alertText, int tempMode) {
		int oldMode = mode;
		mode = tempMode;
		message = alertText;
		show(screen);
		mode = oldMode;
	}
	
	public static void alert(Display screen, String alertText){
		message = alertText;
		show(screen);
	}
	
	public static void alert(String alertText){
		alert(screen, alertText);
	}
	
	public static void init(MIDlet md){
		init(md, defaultMode);
	}
	
	public static void init(MIDlet md, int debugMode){
		mode = debugMode;
		try{
			app = md;
			screen = Display.getDisplay(md);
		} catch (Exception e){
		}
		message = "";
		switch(mode){
			case DB_ALERT:
				debugList = new List("Debug", Choice.IMPLICIT);
				closeCommand = new Command("Close", Command.CANCEL, 1);
				debugList.addCommand(closeCommand);
				break;
		}
	}

	public static void println(String s){
		switch(mode){
			case DB_ALERT:
				if (debugList != null){
					debugList.append(s, null);
				}
				break;
			case DB_BLUETOOTH:
				// Each call appends one newline-terminated line to message; show has no case for
				// this mode.
				message = message + "" + s + "\n";
				break;
			case DB_EMULATOR:
				System.out.println(s);
				break;
		}
	}
	
	public static void show() {
		show(screen);
	}

	public static void show(Display myScreen){
		switch(mode){
			case DB_ALERT:
				Displayable previous = myScreen.getCurrent();
				// The two-argument setCurrent shows the Alert over the current screen and returns
				// to that screen when the Alert is dismissed.
				myScreen.setCurrent(new Alert("Debug", message, null, AlertType.INFO), previous);
				break;
			case DB_TICKER:
				return;
			case DB_EMULATOR:
				System.out.println("*** " + message + " ***");
				break;
		}
	}
}
