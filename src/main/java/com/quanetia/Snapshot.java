/*
 * Records learning progress counts taken at one timestamp, with a compact text form.
 */
package com.quanetia;

public class Snapshot{
	long timestamp;
	int numberOfFinished;
	int numberOfPartiallyFinished;
	int numberOfUnlearned;
	
	Snapshot(long timestamp, int numberOfFinished, int numberOfPartiallyFinished, int numberOfLearning){
		this.timestamp = timestamp;
		this.numberOfFinished = numberOfFinished;
		this.numberOfPartiallyFinished = numberOfPartiallyFinished;
		// The fourth argument, numberOfLearning, is stored in numberOfUnlearned and printed as
		// NOL.
		this.numberOfUnlearned = numberOfLearning;
	}
	
	public String toString(){
		return "TS="+timestamp+
			"|NOF="+numberOfFinished+
			"|NOPF="+numberOfPartiallyFinished+
			"|NOL="+numberOfUnlearned;
	}
}
