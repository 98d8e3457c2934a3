package com.quanetia;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class AudioManager {
	static PlayAudio pA=null;
	
	public static void testPlayer(trainChinese midlet)throws Exception{
		//test resource player
		String url="resource:/mdispatch.wav";
        // A resource url is read as a stream from the jar with an explicit WAV type; any other url
        // is handed to Manager directly.
        Player p = null;
        InputStream is = null;
        int idx;
        if(url.startsWith("resource")){
        	idx=url.indexOf(':');
			url=url.substring(idx+1);
        	
        	is = midlet.getClass().getResourceAsStream(url);
                String ctype = "audio/x-wav"; 
                 
        	p = Manager.createPlayer(is, ctype);
        }
        else{
        	p = Manager.createPlayer(url);  //if the url prefix is not resource then it will just try to open the url
        }
        // At the end of the sound the player and its stream are closed.
        final InputStream played = is;
        p.addPlayerListener(new PlayerListener() {
        	public void playerUpdate(Player player, String event, Object eventData) {
        		if (!PlayerListener.END_OF_MEDIA.equals(event)) return;
        		player.close();
        		try { if (played != null) played.close(); } catch (IOException e) { }
        	}
        });
        p.start();
	}//testPlayer
	
	
	public static void playCard(Card toPlay){
		try{
			
			// Drops the reference to the previous player task and asks for collection before
			// building a new one, to free audio memory first.
			if (pA!=null){

				pA=null;
				System.gc();
			}
			
			// Playback runs on its own thread so the caller is not blocked; any failure here is
			// silently ignored.
			pA=new PlayAudio(toPlay.audioStore, toPlay.audioRSId);
			(new Thread(pA)).start();
		}
		catch(Exception anyError){
		}
	}//AudioManager.playCard
	
}//class
