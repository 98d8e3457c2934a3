/*
 * Draws one training mode's tile: an optional mode icon at the top, then either a learned tick or
 * a right/wrong pie chart with an add or remove checkmark below it. The background colour is
 * chosen from the selection, enabled and current flags. Counts and flags come from the constructor
 * or from setRightWrongLearnedCurrent, and both recompute the white share that pads the pie. The
 * images are static and shared by all tiles.
 */
package com.quanetia;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardStatistics{
	public String title="";
	private String shortText="";
	private boolean current=false; //Tells if its current Card	
	public boolean learned=false;
	private int size=5;
	private int right=0;
	private int wrong=0;
	private int white=0;
	private boolean enabled=false;
	public short trainingMode;
	public int top;
	private static Image imgAdd;
	private static Image imgRemove;
	private static Image littleBtn;
	private static Image littleBtnSel;
	private static Image imgTranslation;
	private static Image imgDictation;
	private static Image imgReading;
	private static Image imgRecognition;
	private static Image imgTick;
	private static Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public CardStatistics(short mode, String title,String shortText, int size,int right,int wrong){
		this.top=0;
		this.trainingMode=mode;
		this.title=title;
		this.shortText=shortText;
		this.size=size;
		this.right=right;
		this.wrong=wrong;
		this.white=calculateWhites(right, wrong);
		enabled=false;
		// Images load only on the first construction; if a later image fails, the rest stay null,
		// and loading is not retried because imgAdd is already set.
		if (imgAdd==null)
			try{
			imgAdd=Image.createImage("/checkmarkoff.png");
			imgRemove=Image.createImage("/checkmark.png");
			littleBtn=Image.createImage("/btn-small.png");
			littleBtnSel=Image.createImage("/btn-small-sel.png");
			
			imgTranslation=Image.createImage("/translation.png");
			imgReading=Image.createImage("/reading.png");
			imgDictation=Image.createImage("/dictation.png");
			imgRecognition=Image.createImage("/recognition.png");
			imgTick=Image.createImage("/learned.png");
			}
			catch(IOException ioe){
				
			}
	}//constructor
	
	public void enable(){
		enabled=true;
	}
	public void disable(){
		enabled=false;
	}
	public boolean isEnabled(){
		return enabled;
	}
	public void setEnabled(boolean onOrOff){
		enabled=onOrOff;
	}
	public void toggle(){
		enabled=!enabled;
	}
	
	protected int getMinContentHeight() {
		return smallFont.getHeight()*2+25;
	}
	
	/**
	 * A negative size collapses the tile to 1 pixel; otherwise it is wide enough for the word
	 * "Translation " plus one font height.
	 */
	protected int getMinContentWidth() {
		if (size<0)
			return 1;
		return smallFont.stringWidth("Translation ")+smallFont.getHeight();
	}
	protected int getPrefContentWidth(int width) {
		  return this.getMinContentWidth();
	}
	 
	protected int getPrefContentHeight(int height) {
		  return this.getMinContentHeight();
	}
	
	public void drawPie(Graphics g , int x , int y , int diameter){
		//paints the right/wrong pie chart
		
		g.setColor(250,250,250);	
		g.fillArc(x ,y ,diameter,diameter ,0 ,360);
		int rightAngles=0;
		int wrongAngles=0;
		if (right>0){
			// Slices are shares of right+wrong+white: right=3, wrong=1, white=0 give 270 and 90
			// degrees, while right=1, wrong=0, white=1 gives a half circle.
			rightAngles=(right*360)/(right+wrong+white);
			if (enabled)
				g.setColor(0, 255, 0 );
			else
				g.setColor(190, 190, 190);
			g.fillArc(x,y,diameter,diameter,0,rightAngles);
			// Starting the wrong slice one degree back overlaps the right slice, so no background
			// sliver shows between them.
			if ((rightAngles>0)&&(rightAngles<360))
				rightAngles--;
		}
		if (wrong>0){
			wrongAngles=(wrong*360)/(right+wrong+white);
			if (enabled)
				g.setColor(255, 48, 0 );
			else
				g.setColor(120,120,120);
			g.fillArc(x,y,diameter,diameter,rightAngles,wrongAngles);
			if ((wrongAngles>0)&&(wrongAngles<360))
				wrongAngles--;
		}
		// Two one-pixel grey rings outline the pie, the outer one enlarged by a pixel on each
		// side.
		g.setColor(200,200,200);
		g.drawArc(x-0,y-0,diameter,diameter,0,360);
		g.drawArc(x-1,y-1,diameter+2,diameter+2,0,360);
	
	}
	
	public void paint(Graphics g, int x, int y, int w, int h, boolean sel,boolean shortTip){
		g.translate(x,y);
		paint(g,w,h, sel, shortTip);
		g.translate(-x,-y);
	}
	
	protected void paint(Graphics g, int w, int h,boolean sel,boolean shortTip) {
		h=h-1;
		int fH=g.getFont().getHeight();
		if (sel)
			g.setColor(0xe3e4f3);//selected bg
		else if (enabled)	
			if (current)//card background, the green you see from time to time
				g.setColor(48, 200, 68); //enabled,current, bg
			else
				g.setColor(255, 255, 128); //enabled bg
		else
			g.setColor(250, 250, 250); //show bg
		// The top font line plus 2 pixels is left unfilled for the mode icon.
		g.fillRect(0, fH+2, w, h-fH-2);
		
		if (current){
			//paint a green bar in the bottom through the complete width
			g.setColor(10, 172, 20);
			g.fillRect(0, h-1, w, 3);
		}
		
		if (enabled)
			g.setColor(20, 20, 20);
		else
			g.setColor(0,0,0);
		int th=g.getFont().getHeight();
		// The icon is chosen by the two-letter short text; any other text draws no icon.
		if (shortTip){
			int iX=w/2-8;
			int iY=0;
			if (shortText.equals("Tr"))
				g.drawImage(imgTranslation,iX,iY,Graphics.TOP|Graphics.LEFT);
			else if (shortText.equals("Ch"))
				g.drawImage(imgReading,iX,iY,Graphics.TOP|Graphics.LEFT);
			else if (shortText.equals("Rc"))
				g.drawImage(imgRecognition,iX,iY,Graphics.TOP|Graphics.LEFT);
			else if (shortText.equals("Di"))
				g.drawImage(imgDictation,iX,iY,Graphics.TOP|Graphics.LEFT);
		}//draw the small image on top of the button
		// A learned tile shows only the tick and skips the pie and the checkmark.
		if (learned){
			g.drawImage(imgTick,w/2-11,th,Graphics.TOP|Graphics.LEFT);
			return;
		}
		
		// The division runs first: w=52 gives 10*3 = 30, not 31.
		int pieDiameter=w/5*3;
				
		drawPie(g , w/2-(pieDiameter)/2 , th+5 , pieDiameter);
		// The checkmark is drawn only when 30 pixels plus the pie diameter fit in h.
		if (h<30+pieDiameter)
			return;
		if (enabled)
			g.drawImage(imgRemove,w/2-10+4,h-22+4,Graphics.TOP|Graphics.LEFT);
		else	
			g.drawImage(imgAdd,w/2-10+4,h-22+4,Graphics.TOP|Graphics.LEFT);
	}//paint

	
	protected boolean traverse(int dir,int viewportWidth,int viewportHeight, int[] visRect_inout) {
            return false;
		}
	
	protected void showNotify() {
		}

	/**
	 * Also recomputes white, so the next paint reflects the new counts.
	 */
	public void setRightWrongLearnedCurrent(int r, int w, boolean l, boolean c){
		learned=l;
		current=c;
		right=r; 
		wrong=w;
		white=calculateWhites(r,w);
	}
	
	public void setSize(int s){
		size=s;
	}
	/**
	 * One right and no wrong answer adds one white unit, halving the green slice. If
	 * generalParam.learnedCondition is 1, it falls through and returns 0 for a full green pie. No
	 * answers gives 2.
	 */
	private int calculateWhites(int r, int w){
		if ((r==1)&&(w==0))
			if (generalParam.learnedCondition!=1){
				return 1;
			}
		if ((r+w==0))
			return 2; 
		
		return 0;
	}
}//class
