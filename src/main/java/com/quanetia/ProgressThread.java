package com.quanetia;

import javax.microedition.lcdui.Displayable;

class ProgressThread implements Runnable {
	volatile boolean running;
	private Thread myThread;
	private Displayable display;

	/**
	 * @param d The screen whose title is animated until the thread is stopped
	 */
	public ProgressThread(Displayable d){
		display = d;
		running = false;
	}
	
	public void stop(){
		running = false;
	}
	
	/**
	 * A second start before stop leaves two threads animating the same title.
	 */
	public void start(){
		myThread = null;
		running = true;
		myThread = new Thread(this);
		myThread.start();		
	}
	
	public void run(){
		// Cycle trailing dots in the title until stopped
		try {
			while (running){
				String title = display.getTitle();
				// The title grows one dot per 300 ms and drops three at "...", so the title must
				// already end in a dot count below three.
				if (title.endsWith("...")){
					title = title.substring(0,title.length()-3);
				}
				else{
					title = title + ".";
				}
				display.setTitle(title);
				Thread.sleep(300);
			}
		} catch (InterruptedException ie) { }
		System.out.println("I quit my thing!");
	}

}
