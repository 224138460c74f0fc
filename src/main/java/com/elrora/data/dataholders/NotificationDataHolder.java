/*
 * Summarises one period's health registrations against the expected ones and turns the shortfall
 * into a star rating. Callers pass registered and expected counts for weight, blood glucose, blood
 * pressure, food, medicine and exercise once; the pending getters subtract and clamp them,
 * getTotalNumberOfPendingRegistrations sums them, and getLightStarsPercentage turns that sum into
 * the percentage behind both the star count and the registrations needed for the next star. The
 * three public message lists are separate mutable state filled by callers.
 */
package com.elrora.data.dataholders;

import java.util.ArrayList;
import java.util.List;

public class NotificationDataHolder {

	/**
	 * Filled by callers after construction; the getIs...MessageExisting methods only report
	 * whether each list is non-empty.
	 */
	public List<NotificationMessageDataHolder> medicineMessage = new ArrayList<NotificationMessageDataHolder>();
	public List<NotificationMessageDataHolder> exerciseMessage = new ArrayList<NotificationMessageDataHolder>();
	public List<NotificationMessageDataHolder> bloodGlucoseMessage = new ArrayList<NotificationMessageDataHolder>();
	/**
	 * Stored as given and only returned by getPreviousNumberOfRegistrations; no calculation here
	 * uses it.
	 */
	private int previousRegs = 0;
	
	/**
	 * Taken as given, not computed from or checked against the per-category counts.
	 */
	private final int totalNumberOfRegistrations;
	private final int numberOfWeightRegistrations;
	private final int numberOfBloodGlucoseRegistrations;
	private final int numberOfBloodPressureRegistrations;
	private final int numberOfFoodRegistrations;
	private final List<String> medicineRegistrations;
	private final int numberOfMedicineRegistrations;
	private final List<String> exerciseRegistrations;
	private final int numberOfExerciseRegistrations;
	
	private final int expectedNumberOfBloodGlucoseRegistrations;
	private final int expectedNumberOfBloodPressureRegistrations;
	private final int expectedNumberOfWeightRegistrations;
	private final int expectedNumberOfFoodRegistrations;
	private final int expectedNumberOfMedicineRegistrations;
	/**
	 * Each item here counts as one pending exercise registration.
	 */
	private final List<MetsRegimeItemDataHolder> remainingMets;
	private final int expectedNumberOfExerciseRegistrations;
	
	/**
	 * The expected counts arrive in the order weight, blood glucose, blood pressure, food,
	 * medicine, exercise, which differs from the field order. The medicine and exercise lists must
	 * be non-null because their sizes become the registered counts.
	 */
	public NotificationDataHolder(int totalNumberOfRegistrationsArg, 
			int numberOfWeightRegistrationsArg, 
			int numberOfBloodGlucoseRegistrationsArg,
			int numberOfBloodPressureRegistrationsArg, 
			int numberOfFoodRegistrationsArg, 
			List<String> medicineRegistrationsArg, 
			List<String> exerciseRegistrationsArg,
			int expectedNumberOfWeightRegistrationsArg, 
			int expectedNumberOfBloodGlucoseRegistrationsArg, 
			int expectedNumberOfBloodPressureRegistrationsArg, 
			int expectedNumberOfFoodRegistrationsArg, 
			int expectedNumberOfMedicineRegistrationsArg, 
			int expectedNumberOfExerciseRegistrationsArg, 
			int previousRegsArg,
			List<MetsRegimeItemDataHolder> remainingMetsArg) {
		
		totalNumberOfRegistrations = totalNumberOfRegistrationsArg;
		numberOfWeightRegistrations = numberOfWeightRegistrationsArg;
		numberOfBloodGlucoseRegistrations = numberOfBloodGlucoseRegistrationsArg;
		numberOfBloodPressureRegistrations = numberOfBloodPressureRegistrationsArg;
		numberOfFoodRegistrations = numberOfFoodRegistrationsArg;
		medicineRegistrations = medicineRegistrationsArg;
		numberOfMedicineRegistrations = medicineRegistrationsArg.size();
		exerciseRegistrations = exerciseRegistrationsArg;
		numberOfExerciseRegistrations = exerciseRegistrationsArg.size();

		expectedNumberOfBloodGlucoseRegistrations = expectedNumberOfBloodGlucoseRegistrationsArg;
		expectedNumberOfBloodPressureRegistrations = expectedNumberOfBloodPressureRegistrationsArg;
		expectedNumberOfWeightRegistrations = expectedNumberOfWeightRegistrationsArg;
		expectedNumberOfFoodRegistrations = expectedNumberOfFoodRegistrationsArg;
		expectedNumberOfMedicineRegistrations = expectedNumberOfMedicineRegistrationsArg;
		previousRegs = previousRegsArg;
		// A null list becomes empty so getNumberOfPendingExerciseRegistrations returns 0 instead
		// of failing.
		remainingMets = remainingMetsArg == null ? new ArrayList<MetsRegimeItemDataHolder>() : remainingMetsArg;
		expectedNumberOfExerciseRegistrations = expectedNumberOfExerciseRegistrationsArg;
	}
	
	/**
	 * Shares the same registration lists and remainingMets with source; the three message lists
	 * are not carried over and start empty from their initializers.
	 */
	protected NotificationDataHolder(NotificationDataHolder source){
		
		totalNumberOfRegistrations = source.totalNumberOfRegistrations;
		numberOfWeightRegistrations = source.numberOfWeightRegistrations;
		numberOfBloodGlucoseRegistrations = source.numberOfBloodGlucoseRegistrations;
		numberOfBloodPressureRegistrations = source.numberOfBloodPressureRegistrations;
		numberOfFoodRegistrations = source.numberOfFoodRegistrations;
		medicineRegistrations = source.medicineRegistrations;
		numberOfMedicineRegistrations = source.numberOfMedicineRegistrations;
		exerciseRegistrations = source.exerciseRegistrations;
		numberOfExerciseRegistrations = source.numberOfExerciseRegistrations;

		expectedNumberOfBloodGlucoseRegistrations = source.expectedNumberOfBloodGlucoseRegistrations;
		expectedNumberOfBloodPressureRegistrations = source.expectedNumberOfBloodPressureRegistrations;
		expectedNumberOfWeightRegistrations = source.expectedNumberOfWeightRegistrations;
		expectedNumberOfFoodRegistrations = source.expectedNumberOfFoodRegistrations;
		expectedNumberOfMedicineRegistrations = source.expectedNumberOfMedicineRegistrations;
		previousRegs = source.previousRegs;
		remainingMets = source.remainingMets;
		expectedNumberOfExerciseRegistrations = source.expectedNumberOfExerciseRegistrations;
	}
	
	public List<String> getRegisteredExerciseItems(){
		return exerciseRegistrations;
	}
	
	public List<String> getRegisteredMedicineItems(){
		return medicineRegistrations;
	}
	public int getPreviousNumberOfRegistrations() {
		return previousRegs;
	}

	/**
	 * 100 gives 3 stars, 66 to 99 gives 2, 33 to 65 gives 1, below 33 gives 0; for example 70
	 * percent gives 2. Since the percentage caps at 99 while anything is pending, 3 stars need
	 * zero pending.
	 */
	public int getNumberOfLightedStars() {
		int percentage = getLightStarsPercentage();
		return percentage == 100 ? 3 :         // 100 %
						percentage >= 66 ? 2 : // 66 - 99 %
						percentage < 66 && percentage >= 33 ? 1 : // 33 - 65 %
						0; // 0 - 32 %
	}
	
	/**
	 * Estimates the registrations needed from the percentage gap to the next threshold, not from
	 * exact counts.
	 */
	public int getNumberOfPendingRegistrationsToNextStar() {
		int percentage = getLightStarsPercentage();
		
		if (percentage == 100) {
			// 100 %, all done
			return 0;
		}

		int pendingToNextStar;

		// The next star needs 100 percent, reached only with nothing pending, so the whole pending
		// total is returned.
		if (percentage >= 66) {
			// 66 - 99 %, next star when 100 %, ie all remaining 
			pendingToNextStar = getTotalNumberOfPendingRegistrations();
		} else if (percentage < 66 && percentage >= 33) {
			// 33 - 65 %, next star when 66 %
			int percentageDiff = 66 - percentage;
			// Example: 10 expected and 6 pending give 40 percent, a gap of 26, and ceil(26 * 10 /
			// 100) = ceil(2.6) = 3.
			pendingToNextStar = (int)Math.ceil(percentageDiff * (double)getTotalNumberOfExpectedRegistrations() / 100);
		} else {
			// 0 - 32 %, next star when 33 %
			int percentageDiff = 33 - percentage;
			// Example: 10 expected and 10 pending give 0 percent, a gap of 33, and ceil(3.3) = 4;
			// rounding up counts a fractional registration as a whole one.
			pendingToNextStar = (int)Math.ceil(percentageDiff * (double)getTotalNumberOfExpectedRegistrations() / 100);
		}
		
		return pendingToNextStar;
	}
	
	public int getTotalNumberOfRegistrations() {
		return totalNumberOfRegistrations;
	}
	
	public int getNumberOfPendingWeightRegistrations() {
		// Clamped at 0, so surplus in one category never offsets shortfalls elsewhere when pending
		// counts are summed; 2 expected and 3 registered give 0.
		int diff = expectedNumberOfWeightRegistrations - numberOfWeightRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingFoodRegistrations() {
		int diff = expectedNumberOfFoodRegistrations - numberOfFoodRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingBloodGlucoseRegistrations() {
		int diff = expectedNumberOfBloodGlucoseRegistrations - numberOfBloodGlucoseRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingBloodPressureRegistrations() {
		int diff = expectedNumberOfBloodPressureRegistrations - numberOfBloodPressureRegistrations;
		return diff > 0 ? diff : 0;
	}

	public int getNumberOfPendingMedicineRegistrations() {
		int diff = expectedNumberOfMedicineRegistrations - numberOfMedicineRegistrations;
		return diff > 0 ? diff : 0;
	}

	/**
	 * Ignores the expected and registered exercise counts and uses the number of items left in
	 * remainingMets.
	 */
	public int getNumberOfPendingExerciseRegistrations() {				
		return remainingMets.size();
	}
	
	public boolean getIsMedicineMessageExisting()
	{
		return (medicineMessage.size()>0);
	}
	
	public boolean getIsExerciseMessageExisting()
	{
		return (exerciseMessage.size()>0);
	}
	
	public boolean getIsBloodGlucoseMessageExisting()
	{
		return (bloodGlucoseMessage.size()>0);
	}
	
	/**
	 * For exercise this uses expectedNumberOfExerciseRegistrations, while the pending side uses
	 * remainingMets.
	 */
	private int getTotalNumberOfExpectedRegistrations() {
		return expectedNumberOfExerciseRegistrations +
				expectedNumberOfMedicineRegistrations +
				expectedNumberOfBloodPressureRegistrations +
				expectedNumberOfBloodGlucoseRegistrations +
				expectedNumberOfFoodRegistrations +
				expectedNumberOfWeightRegistrations;
	}
	
	private int getLightStarsPercentage() {
		int expected = getTotalNumberOfExpectedRegistrations();
		
		// Registered, if any, could be more than expected
		int registeredExpected = expected - getTotalNumberOfPendingRegistrations();

		// This reduces to 100 * pending / expected; 10 expected and 3 pending give 30.0, so 70.
		// With 0 expected and 0 pending it is NaN, which Math.round turns into 0, giving 100.
		double percentageOfPendingMeasurements = 100 * ((double)(expected - registeredExpected) / expected);

		// 300 expected and 1 pending give 0.33, which rounds to 0 and would read 100, so the cap
		// below returns 99.
		int percentage = percentageOfPendingMeasurements < 0 ? 100 : 100 - (int)Math.round(percentageOfPendingMeasurements);

		// 100 % only when nothing is pending
		return percentage == 100 && expected - registeredExpected > 0 ? 99 : percentage;
	}

	public int getNumberOfWeightRegistrations() {
		return numberOfWeightRegistrations;
	}

	public int getNumberOfBloodGlucoseRegistrations() {
		return numberOfBloodGlucoseRegistrations;
	}

	public int getNumberOfFoodRegistrations() {
		return numberOfFoodRegistrations;
	}

	public int getNumberOfBloodPressureRegistrations() {
		return numberOfBloodPressureRegistrations;
	}

	public int getNumberOfMedicineRegistrations() {
		return numberOfMedicineRegistrations;
	}
	
	public int getNumberOfExerciseRegistrations() {
		return numberOfExerciseRegistrations;
	}
	
	public int getExpectedNumberOfWeightRegistrations() {
		return expectedNumberOfWeightRegistrations;
	}

	public int getExpectedNumberOfBloodGlucoseRegistrations() {
		return expectedNumberOfBloodGlucoseRegistrations;
	}

	public int getExpectedNumberOfBloodPressureRegistrations() {
		return expectedNumberOfBloodPressureRegistrations;
	}

	public int getExpectedNumberOfFoodRegistrations() {
		return expectedNumberOfFoodRegistrations;
	}

	public int getExpectedNumberOfMedicineRegistrations() {
		return expectedNumberOfMedicineRegistrations;
	}
	
	public int getExpectedNumberOfExerciseRegistrations() {
		return expectedNumberOfExerciseRegistrations;
	}
	
	/**
	 * Both the percentage and the next-star estimate are built on this sum.
	 */
	public int getTotalNumberOfPendingRegistrations() {
		return getNumberOfPendingBloodGlucoseRegistrations() +
				getNumberOfPendingBloodPressureRegistrations() +
				getNumberOfPendingExerciseRegistrations() +
				getNumberOfPendingFoodRegistrations() +
				getNumberOfPendingMedicineRegistrations() +
				getNumberOfPendingWeightRegistrations();
	}
}
