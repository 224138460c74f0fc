/*
 * Immutable energy entry that ties an energy amount to a measure event id and a timestamp, all set
 * once in the constructor.
 */
package com.elrora.data.dataholders;

import java.util.Date;

public class EnergyDataHolder {

	//fields	
	public final String measureEventID;
	public final Date dtTm;
	public final double energy;
	
	//constructor	
	public EnergyDataHolder(String measureEventID, Date dtTm, double energy) {
		super();
		this.measureEventID = measureEventID;
		this.dtTm = dtTm;
		this.energy = energy;
	}
	
}
