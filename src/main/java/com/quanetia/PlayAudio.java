package com.quanetia;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PlayAudio implements Runnable, PlayerListener {

	private Player player = null;
	private RecordStore store = null;
	public int resID = -1;
	private ByteArrayInputStream data = null;
	private Object lock = new Object();
	public boolean busy = false;
	private String myDebug = "";
	
	PlayAudio(int mediaStore, int resID) throws RecordStoreException, IOException {
		this.resID = resID;

		// Load the sound data from the media store
		data = CardStore.loadMediaMP3(mediaStore, resID);

		// Devices differ in which content type they accept, so each is tried in turn on the same
		// stream, rewound and with the failed player closed; if all fail the player stays unusable.
		try {
			// Try audio/mpeg first
			player = Manager.createPlayer(data, "audio/mpeg");
			player.realize();
			myDebug = "audio/mpeg";
		} catch (Exception notThisFormat){
			if (player != null) player.close();
			data.reset();
			try{
				// Next, try audio/mp3
				player = Manager.createPlayer(data, "audio/mp3");
				player.realize();
				myDebug = "audio/mp3";
			} catch (Exception notThisFormatEither){
				if (player != null) player.close();
				data.reset();
				try{
					// Next, try null
					player = Manager.createPlayer(data, null);
					player.realize();
					myDebug = "audio/null";
				} catch (Exception allFormatsFailed){
					if (player != null) player.close();
					// Give up: we can't play the audio file...
					System.out.println(allFormatsFailed);
					return;
				}
			}
		}

		// Wait up to 5 seconds for the player to be realized
		for (int i=0; (i<50) && (player.getState() != Player.REALIZED); i++){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		
		try{
			player.prefetch();
			myDebug += " PF";
		} catch (MediaException noPrefetch){
			myDebug += " no-PF";
		}

		// VolumeControl may be null
		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
		// Map voice level 0-->10 to volume 0-->100 on a square-root curve
		double d = Math.sqrt(generalParam.voiceLevel);
		// Level 10 gives 100, level 4 gives 63, level 1 gives 31; levels above 10 exceed 100.
		int vol = (int) (100 * d/Math.sqrt(10));
		
		if(vc != null) {
			vc.setLevel(vol);
			myDebug += " V=" + vol;
		}else{
			myDebug += " no-V=" + vol;
		}
		
	}
	
	public void stop(){
	}
	
	public void run(){
		synchronized(this){
			try{
				Thread.sleep(500);
				// The listener is added only after start succeeds, so playerUpdate cleanup runs
				// only for playback that started.
				player.start();
				player.addPlayerListener(this);
				busy = true;
				myDebug += " M1";
			} catch (Exception e){
				try{
					player.stop();
					player.start();
					player.addPlayerListener(this);
					busy = true;
					myDebug += " M2";
				} catch (Exception e2){
					System.out.println("(first attempt to play audio failed)");
					try{
						player.close();
						player.deallocate();
						busy = false;
					} catch (Exception e3){
						System.out.println("(all attempts to play audio failed)");
						busy = false;
					}
				}
			}
		}	
	}
	
	public void playerUpdate(Player p, String event, Object eventData){
		int state = p.getState();
		
		// Once playback has ended the player is back in PREFETCHED: clean up
		if (state == Player.PREFETCHED){
			try{
				player.deallocate();
				player.close();
			} catch (Exception e0){
			}
			try{
				data.close();
				store.closeRecordStore();
			} catch (Exception e1){
			}
			player = null;
			store = null;
			data = null;
			busy = false;
			myDebug = null;
			System.gc();
		}
	}
}
