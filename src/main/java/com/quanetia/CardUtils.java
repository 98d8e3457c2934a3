package com.quanetia;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/* Static methods that operate on card data */
public class CardUtils{
	private static final Float ONE  = new Float(1.0f);
	private static final Float ZERO = new Float(0.0f);
	
	static boolean trainingModeIsUsedByCard(Card card, short mode){
		// Training modes are bit positions in card.tmd, so mode 2 is tested as bit value 4; a mode
		// of 31 or more would shift outside the int bits.
		return (card.tmd & (1 << mode)) > 0;
	}
	
	/**
	 * Mode 1 has no name here and falls through to "Unknown", like any other unlisted value.
	 */
	static String stringFromTrainingMode(short mode){
		switch (mode) {
			case Card.trainingModeTranslation:
				return "Translation";
			case Card.trainingModeRecognition:
				return "Recognition";
			case Card.trainingModeReading:
				return "Reading";
			case Card.trainingModeDictation:
				return "Dictation";
			default:
				return "Unknown";
		}
	}
	
	/* Returns a Vector of Shorts, each representing a training mode
	 * present in the given training mode set
	 */
	static Vector trainingModesInSet(short modeSet){
		Vector result = new Vector(4);
		
		// Modes are added in the order 2, 3, 0, 4, so callers that enumerate the result see
		// Reading first and Translation third.
		if ((modeSet & (1<<Card.trainingModeReading)) > 0)
			result.addElement(new Short(Card.trainingModeReading));
		if ((modeSet & (1<<Card.trainingModeRecognition)) > 0)
			result.addElement(new Short(Card.trainingModeRecognition));
		if ((modeSet & (1<<Card.trainingModeTranslation)) > 0)
			result.addElement(new Short(Card.trainingModeTranslation));
		if ((modeSet & (1<<Card.trainingModeDictation)) > 0)
			result.addElement(new Short(Card.trainingModeDictation));
		
		return result;
	}

	/* Same thing as trainingModesInSet, except returns the training modes
	 * used by a card 
	 */
	static Vector trainingModesUsedByCard(Card card){
		return trainingModesInSet(card.tmd);
	}
	
	/**
	 * Unlisted modes give 0 rights, so such a mode looks untried rather than failing.
	 */
	static short rightForCard(Card card, short mode){
		switch (mode){
			case Card.trainingModeReading:
				return card.nCR;
			case Card.trainingModeRecognition:
				return card.nAR;
			case Card.trainingModeTranslation:
				return card.nTR;
			case Card.trainingModeDictation:
				return card.nDR;
		}
		return 0;
	}
	static short wrongForCard(Card card, short mode){
		switch (mode){
			case Card.trainingModeReading:
				return card.nCW;
			case Card.trainingModeRecognition:
				return card.nAW;
			case Card.trainingModeTranslation:
				return card.nTW;
			case Card.trainingModeDictation:
				return card.nDW;
		}
		return 0;
	}
	
	static short passesForCard(Card card, short mode){
		switch (mode){
		case Card.trainingModeReading:
			return card.tCR;
		case Card.trainingModeRecognition:
			return card.tAR;
		case Card.trainingModeTranslation:
			return card.tTR;
		case Card.trainingModeDictation:
			return card.tDR;
	}
	return 0;
	}
	
	/* Returns true if the user has passed all training modes used by
	 * the given card at least once. */
	static boolean isCardCompletelyLearned(Card card){
		boolean unlearnedModeExists = false;
		Vector modesVector = CardUtils.trainingModesUsedByCard(card);
		
		short mode;
		// Stops at the first used mode with zero passes; a card that uses no modes counts as
		// completely learned.
		for (Enumeration modes = modesVector.elements(); modes.hasMoreElements(); ){
			mode = ((Short) modes.nextElement()).shortValue();
			if (passesForCard(card, mode) == 0){
				System.out.println("User must yet learn mode " + mode);
				unlearnedModeExists = true;
				break;
			}
		}
		return !unlearnedModeExists;
	}
	
	/* Computes the number of right answers needed to remove the given card
	 * from training for the given mode, with the given condition. */
	static int requiredKnowsForPass(Card card, short trainingMode, int learningCondition) {
		// A negative mode returns 100 so the card never looks ready to leave training.
		if (trainingMode < 0){
			// Code for invalid input case (train mode is unknown)
			return 100;
		}
		
		int right = rightForCard(card, trainingMode);
		int wrong = wrongForCard(card, trainingMode);
		System.out.println("In card " + card.tId
				+ ", user has been right "+right
				+" times and wrong "+wrong+" times");

		// Compute how many times he must get it right to be removed
		int requiredRight;
		switch(learningCondition) {
		case 1:
			/* Condition: 1 right more than the wrongs */ requiredRight = wrong+1; break; 
		case 2:
			/* Condition: 2 rights more than the wrongs */ requiredRight = wrong+2; break; 
		default:
			// With no mistakes two rights are needed; otherwise 2*wrong+1, so 3 wrongs need 7
			// rights.
			if (wrong == 0) {
				requiredRight = 2;
			} else {
				requiredRight = (2 * wrong) + 1;
			}
			break;
		}
		if ((requiredRight - right) < 1) System.out.print("LEARNED!");
		System.out.println("right="+right+" wrong="+wrong+" requiredRight="+requiredRight);

		// Zero or negative means enough rights are already recorded; for example 2 wrongs under
		// condition 1 need 3 rights, so 5 rights returns -2.
		return requiredRight-right;
	}
	
	static boolean isCardLearned(Card card, short inTrainingMode, int learningCondition) {
		System.out.println("- isCardLearned? -------------------------------------------");
		System.out.println( " It's card " + card.tId + ": '" + card.transl + "'");
		System.out.println( " Learning condition is " + learningCondition);
		System.out.println( " You just saw it in training mode " + inTrainingMode +
				" (" + CardUtils.stringFromTrainingMode(inTrainingMode) + ")" );
		System.out.println( " - in that mode it's been RIGHT " +
				rightForCard(card, inTrainingMode) + " times and WRONG " +
				wrongForCard(card, inTrainingMode) + " times");
		System.out.println( " - in that mode it was passed " +
				passesForCard(card, inTrainingMode) + " times" );
		System.out.println("------------------------------------------------------------");

		// Card is learned if no more right answers are required, or if it
		// was already passed in this mode
		return (CardUtils.requiredKnowsForPass(card, inTrainingMode, learningCondition) < 1) ?
				true
				:
				(passesForCard(card, inTrainingMode) > 0) ? true : false;
	}

	/**
	 * startTrainingMode is compared with 1 << mode, so it is taken as a single bit value (4 for
	 * Reading), not a mode number. Returns 2 when every used mode is passed.
	 */
	static short chooseTrainingModeForCard(Card card, short startTrainingMode) {
		// Set default to modeReading
		short chosenMode = Card.trainingModeReading;
		
		Vector modesVector = CardUtils.trainingModesUsedByCard(card);
		
		// Modes (a vector of Short's) used by the card that aren't passed yet
		Vector modeChoices = new Vector(modesVector.size());
		System.out.println("There are " + modesVector.size() + " mode choices (card.tmd=" + card.tmd + ": desired start mode is " + startTrainingMode);
		// Whether the desired start mode is among the available modes
		boolean startTrainingModePresent = false;
		
		short mode = 0;
		short passes = 0;
		for (Enumeration modes = modesVector.elements(); modes.hasMoreElements(); ){
			mode = ((Short) modes.nextElement()).shortValue();
			passes = passesForCard(card, mode);
			System.out.println(" - in training mode " + mode +
					", card has passed " + passes + " times");
			if (passes == 0) {
				// This mode can be played 
				modeChoices.addElement(new Short(mode));
				// The loop stops here, so modeChoices can be partial, but it is not used once the
				// start mode is found.
				if ((1 << mode) == startTrainingMode) {
					// This mode is the desired starting mode: pick it and get out of here!
					chosenMode = mode;
					startTrainingModePresent = true;
					System.out.println("The start training mode (" +
							stringFromTrainingMode(mode) + " is here, we'll use that!");
					break;
				}
			}
		}
		
		if (modeChoices.size() == 0){
			// All modes are passed: the card is learned
			System.out.println("UH-OH! This card has no available modes! It's learned!");
		}
		else{
			if (!startTrainingModePresent){
				// With no usable start mode, any unpassed mode is picked at random with equal
				// chance.
				Random r = new Random();
				int chosenModeChoice = r.nextInt(modeChoices.size());
				chosenMode = ((Short) modeChoices.elementAt(chosenModeChoice)).shortValue();
			}
		}
		System.out.println("In the end we picked mode " + chosenMode);

		return chosenMode;
	}
}
