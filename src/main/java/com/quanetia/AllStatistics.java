/*
 * Draws a stacked bar chart of up to ten columns into a given rectangle of a MIDP Graphics. The
 * constructor or setParameters copies each column's label and three counts into fixed arrays of
 * ten. paint then draws a three-row colour legend at the bottom, the column labels above it and a
 * double base line. Last it stacks green, yellow and red segments upward, in that order, all
 * scaled by one factor so the tallest column reaches the top.
 */
package com.quanetia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class AllStatistics {
	private int numberOfColumns;
	/**
	 * Fixed capacity: a numberOfColumns above 10 makes the copy loops throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private String shortText[]=new String[10];
	private int bottonValue[]=new int[10];
	private int middleValue[]=new int[10];
	private int upperValue[]=new int[10];
	private int total[]=new int[10];
	/**
	 * Holds the y of the top of each column's stack drawn so far; each colour pass reads and
	 * lowers it, so the green, yellow and red loops must run in that order.
	 */
	private int lastY[]=new int[10];
	/**
	 * Holds pixels per 100 units of count; it keeps its previous value when every total is zero,
	 * and the bar heights are then zero anyway.
	 */
	private int scaleFactor=1;
	Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public AllStatistics(String title, int numberOfColumns, String shortText[], int bottonValue[], int middleValue[], int upperValue[]){
		this.numberOfColumns=numberOfColumns;
		for(int i=0;i<this.numberOfColumns;i++){
		this.shortText[i]=shortText[i];
		this.bottonValue[i]=bottonValue[i];
		this.middleValue[i]=middleValue[i];
		this.upperValue[i]=upperValue[i];
		}
	}
	
	
	public void paint(Graphics g, int x, int y, int w, int h){
		// Moves the origin to the target rectangle so the inner paint draws from 0,0, then
		// restores it for the caller.
		g.translate(x,y);
		paint(g,w,h);
		g.translate(-x,-y);
	}
	
	
	protected void paint(Graphics g, int w, int h) {
			//colors
			int red=0xe93131;
			int darkerRed=0xe4181c;
			int yellow=0xf1b543;
			int darkerYellow=0xeea314;
			int green=0x04ad03;
			int darkerGreen=0x038c02;
			int white=0xffffff;
		    
			if (numberOfColumns==0){
				g.setColor(240, 240, 255);
				g.fillRect(0,0,w,h);
				g.setColor(40,40,55);
				g.setFont(smallFont);
				g.drawString("[No data]", 10, 10, Graphics.TOP|Graphics.LEFT);
				return;
			}
			
			g.setColor(255,255,255);
			g.fillRect(0,0,w,h);
			g.setFont(smallFont);
		    int maxTotal=0;
		    int xPosition=0;
		    // The legend takes the bottom three font lines plus a 5-pixel margin; with h=200 and a
		    // 14-pixel font its rows start at y=153, 167 and 181.
		    int yPosition=h-5-smallFont.getHeight()*3;
		    
		    //display x axis text
		    g.setColor(red);
		    g.fillArc(xPosition, yPosition, smallFont.getHeight()/2, smallFont.getHeight()/2, 0, 360);
		    g.setColor(0,0,0); //fgcolor
		    xPosition+=1+smallFont.getHeight();
		    g.drawString("New ", xPosition, yPosition, Graphics.TOP|Graphics.LEFT);
		    
		    yPosition=yPosition+smallFont.getHeight();
		    xPosition=0;
		    g.setColor(yellow);
		    g.fillArc(xPosition, yPosition, smallFont.getHeight()/2, smallFont.getHeight()/2, 0, 360);
		    g.setColor(0,0,0); //fgcolor
		    xPosition+=smallFont.getHeight();
		    g.drawString("Partially ", xPosition, yPosition, Graphics.TOP|Graphics.LEFT);
		    
		    yPosition=yPosition+smallFont.getHeight();
		    xPosition=0;
		    g.setColor(green);
		    g.fillArc(xPosition, yPosition, smallFont.getHeight()/2, smallFont.getHeight()/2, 0, 360);
		    g.setColor(0,0,0); //fgcolor
		    xPosition+=smallFont.getHeight();
		    g.drawString("Finished ", xPosition, yPosition, Graphics.TOP|Graphics.LEFT);
		    
		    
		    // With w=150 and three columns this gives (150-3)/3-1 = 48 pixels per bar, leaving one
		    // pixel between bars; narrow areas are clamped to 4.
		    int width=(w-this.numberOfColumns)/this.numberOfColumns-1; //each width of a triad of rectangles
		    width=width<4?4:width;//min width
		    
		    //display short text for the bars
		    int numberOfChars=30*(w)/150/numberOfColumns-1; //max number of chars in shortText 
		    yPosition=yPosition-5-3*smallFont.getHeight();
		    g.setColor(0, 0, 0);
		    for(int k=0; k<this.numberOfColumns;k++){
		    	// Truncation overwrites the stored label, so it stays short on later paints until
		    	// new data is set.
		    	if (shortText[k].length()>numberOfChars)
		    		shortText[k]=shortText[k].substring(0, numberOfChars);
		    	// This is the centre of the column's slot: the bar start plus half of w divided by
		    	// the column count.
		    	xPosition=1+width*k+k+w/(numberOfColumns*2);
		    	g.drawString(shortText[k], (xPosition), yPosition, Graphics.TOP|Graphics.HCENTER);	
		    }
		    
		    //define x bound
		    g.setColor(0,0,0);
		    // A two-pixel base line just above the labels; the second line's y becomes the bottom
		    // of every bar.
		    yPosition--;
		    g.drawLine(1,yPosition,w-1,yPosition); 
		    yPosition--;
		    g.drawLine(1,yPosition,w-1,yPosition); 
		    	    
		    //use the column having the highest total of elements to set scaleFactor,
		    //so that this column fills the available height; all others are scaled by the same factor (%)
		    
		    for(int k=0; k<this.numberOfColumns;k++){
		    	total[k]=bottonValue[k]+middleValue[k]+upperValue[k];
		    	if (maxTotal<total[k])
		    		maxTotal=total[k];
		    }
		    // Example: a base at y=132 and a largest total of 40 give scaleFactor 330, so a count
		    // of 10 draws 33 pixels tall.
		    if (maxTotal>0)
		    	scaleFactor=(100*yPosition)/(maxTotal);
	
		    //display green (finished bar)
	    	for(int k=0;k<this.numberOfColumns;k++){
	    		xPosition=1+width*k+k;//x position of each bar
	    		int rectHight=bottonValue[k]*scaleFactor/100;
	    		lastY[k]=yPosition-rectHight;//last green bar y point (bottom - horizontal bar)
	    		g.setColor(green);
	    		// Each segment is split into a lighter left half and a darker right half; with an
	    		// odd width the rightmost pixel stays unpainted.
	    		g.fillRect(xPosition, lastY[k], width/2+0, rectHight);
	    		g.setColor(darkerGreen);
	    		g.fillRect(xPosition+width/2, lastY[k], width/2, rectHight);
	    		// The count is printed in white inside the segment only when the segment is taller
	    		// than the font.
	    		if (rectHight>smallFont.getHeight()){
	    			g.setColor(white);
	    			g.drawString(""+bottonValue[k], (xPosition+w/(numberOfColumns*2)), lastY[k], Graphics.TOP | Graphics.HCENTER);
	    		}
	    		// This leaves a one-pixel gap between green and yellow; yellow and red touch.
	    		lastY[k]=lastY[k]-1;
	        }
	    	
	    	//display yellow (partially learned bar) on top of green
	    	for(int k=0;k<this.numberOfColumns;k++){
	    		xPosition=1+width*k+k;
	    		int rectHight=middleValue[k]*scaleFactor/100;
	    		lastY[k]=lastY[k]-rectHight;
	    		g.setColor(yellow);
	    		g.fillRect(xPosition, lastY[k], width/2, rectHight);
	    		g.setColor(darkerYellow);
	    		g.fillRect(xPosition+width/2, lastY[k], width/2, rectHight);
	    		if (rectHight>smallFont.getHeight()){
	    			g.setColor(white);
	    			g.drawString(""+middleValue[k], (xPosition+w/(numberOfColumns*2)), lastY[k], Graphics.TOP | Graphics.HCENTER);
	    		}
	    	}
	    	
	    	//display red (freshly started bar) on top of green and yellow
	    	for(int k=0;k<this.numberOfColumns;k++){
	    		xPosition=1+width*k+k;
	    		int rectHight=upperValue[k]*scaleFactor/100;
	    		lastY[k]=lastY[k]-rectHight;
		    	g.setColor(red);
		    	g.fillRect(xPosition, lastY[k], width/2, rectHight);
		    	g.setColor(darkerRed);
		    	g.fillRect(xPosition+width/2, lastY[k], width/2, rectHight);
		    	if (rectHight>smallFont.getHeight()){
	    			g.setColor(white);
	    			g.drawString(""+upperValue[k], (xPosition+w/(numberOfColumns*2)), lastY[k], Graphics.TOP | Graphics.HCENTER);
	    		}
	    	}
	}
	
	/**
	 * Replaces the chart data in place, with the same ten-column limit as the constructor.
	 */
	public void setParameters(int numberOfColumns, 
			String shortText[], int bottonValue[], int middleValue[], int upperValue[]){
		this.numberOfColumns=numberOfColumns;
		for(int i=0; i<numberOfColumns;i++){
		this.shortText[i]=shortText[i];
		this.bottonValue[i]=bottonValue[i];
		this.middleValue[i]=middleValue[i];
		this.upperValue[i]=upperValue[i];
		}
	}
}
