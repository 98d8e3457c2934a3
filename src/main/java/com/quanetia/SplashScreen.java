/*
 * Shows a logo screen as soon as it is constructed and, once visible, schedules a one-shot task
 * 2.5 seconds later on its own Timer. That task runs on the timer thread: it stores the screen
 * size in generalParam, builds the card cache, moves to stage 2 so a Loading banner is drawn,
 * builds the example cache, and then swaps in the screen the midlet supplies. Paint and the task
 * share stage.
 */
package com.quanetia;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas {

	private Display display;
	private Timer timer = new Timer();
	private Image logo = null;
	private trainChinese midlet;
	/**
	 * 1 paints the full splash; any later value repaints only the bottom 30-pixel strip with
	 * Loading.
	 */
	private int stage = 1;

	public SplashScreen(Display display, trainChinese midlet) {
		this.display = display;
		this.midlet = midlet;
		display.setCurrent(this);
	}

	// Do not handle any event
	protected void keyPressed(int keyCode) {
	}

	protected void paint(Graphics g) {
		int w = g.getClipWidth();
		int h = g.getClipHeight();
		try {
			if (stage == 1){
				// Paint background
				g.setColor(255, 255, 255);
				g.fillRect(0,0,w,h);
				g.setColor(0, 0, 0);
				if (logo==null) {
					// The logo is picked once by clip size and kept; if loading throws
					// IOException, the rest of this paint is skipped and the next paint tries
					// again.
					if (w > 200 && h > 200)
						logo = Image.createImage("/splash-big.png");				
					else
						logo = Image.createImage("/splash.png");				
				}
				g.drawImage(logo, w/2, h/2-30, (Graphics.HCENTER | Graphics.VCENTER));
				g.setColor(100,100,100);
				g.drawString("version " + generalParam.swVersion, w/2, h-50,
						(Graphics.HCENTER | Graphics.TOP));
				g.setColor(0,0,0);
				g.drawString("trainchinese.com", w/2, h-30,
						(Graphics.HCENTER | Graphics.TOP));
			} else {
				g.setColor(255, 255, 255);
				// Only the bottom strip is cleared, so the logo drawn in stage 1 stays visible;
				// the oversized height is clipped.
				g.fillRect(0,h-30,w,h);
				g.setColor(0, 0, 0);
				g.drawString("Loading...", w/2, h-30,
						(Graphics.HCENTER | Graphics.TOP));
			}
			
		} catch (IOException e) {
		}
	}

	// Do not handle any event
	protected void pointerPressed(int x, int y) {
	}

	// Start timer as soon as the splash screen is fully visible
	protected void showNotify() {
		timer.schedule(new CountDown(this), 2500);
	}

	// Switch to a new screen when time is over
	private void dismiss() {
		// Prepare midlet inner objects {
		Displayable next = midlet.getNextScreenAfterSplash();
		// } Prepare midlet inner objects
		
		timer.cancel();
		display.setCurrent(next);
	}
	
	// The following timerTask will dismiss the splash screen when time comes

	private static class CountDown extends TimerTask {
		private final SplashScreen splashScreen;
		private CountDown(SplashScreen splashScreen) {
			this.splashScreen = splashScreen;
		}
		public void run() {
			// Store the screen dimensions if they changed
			boolean saveParamsNow = false;
			// Height is stored as is, but width is stored 10 pixels smaller, so a 240-pixel-wide
			// screen is saved as 230; params are saved only if either value changed.
			if (generalParam.screenHight != splashScreen.display.getCurrent().getHeight()){
				generalParam.screenHight = splashScreen.display.getCurrent().getHeight();
				saveParamsNow = true;
			}
			
			if (generalParam.screenWidth != splashScreen.display.getCurrent().getWidth()-10){
				generalParam.screenWidth = splashScreen.display.getCurrent().getWidth()-10;
				saveParamsNow = true;
			}
			
			if (saveParamsNow){
				System.out.println("Set screen dimensions to " + generalParam.screenWidth + "x" + generalParam.screenHight + "!");
				generalParam.saveParam();
			}
			
			CardStore.buildCardCache();
			// Stage changes between the two cache builds, so the Loading banner is shown while the
			// example cache is built.
			splashScreen.stage++;
			splashScreen.repaint();
			
			CardStore.buildExampleCache();
			splashScreen.dismiss();
		}
	}

}
