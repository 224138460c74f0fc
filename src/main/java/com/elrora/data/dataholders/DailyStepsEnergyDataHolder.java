/*
 * Holds one immutable daily steps reading: the step count plus the measure event id, timestamp and
 * energy kept by the energy base class.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class DailyStepsEnergyDataHolder extends EnergyDataHolder {

	//fields	
	public final int numberOfSteps;

	//constructor	
	public DailyStepsEnergyDataHolder(final int numberOfStepsArg,
									  final double energyValueArg,
									  final String measureEventIdArg,
									  final Date dtTm) {
		super(measureEventIdArg, dtTm, energyValueArg);
		numberOfSteps = numberOfStepsArg; 
	}
	
}
