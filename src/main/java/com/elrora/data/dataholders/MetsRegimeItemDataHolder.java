package com.elrora.data.dataholders;

import java.util.Date;

public class MetsRegimeItemDataHolder extends MetsItemDataDataHolder {
	//Serial version uid
	private static final long serialVersionUID = 2417178381800062389L;

	//Fields
	public String metsRegimeId;
	private final double metsValue;

	//Constructor
	/**
	 * Creates a new instance of the MetsRegimeItemDataHolder class
	 * @param itemIdArg Id of the item
	 * @param itemNameArg Name of the item
	 * @param dateArg Date of the item
	 * @param durationArg Duration in minutes
	 * @param energyExpenditure Energy expenditure of the item
	 * @param metsValue Mets value of the item
	 * @param energyIntensityNameArg Name of the energy intensity
	 * @param energyIntensityIdArg Id of the energy intensity
	 * @param metsRegimeIdArg Id of the mets regime
	 */
	public MetsRegimeItemDataHolder(final String itemIdArg, final String itemNameArg, final Date dateArg, final int durationArg,
                                    final int energyExpenditure, final double metsValue,
                                    final String energyIntensityNameArg, final String energyIntensityIdArg, final String metsRegimeIdArg) {
		// The measure event id is passed as an empty string.
		super(itemIdArg, itemNameArg,"", dateArg, durationArg, energyExpenditure, energyIntensityNameArg, energyIntensityIdArg);
		this.metsValue = metsValue;
		metsRegimeId = metsRegimeIdArg;
	}

	public MetsRegimeItemDataHolder(final MetsItemDataDataHolder metItem ) {
		// metsValue is set to 0, so getEnergyExpenditure returns 0 for items built this way.
		super(metItem.id, metItem.name, "", metItem.date, metItem.duration, metItem.energyExpenditure,
				metItem.energyIntensityName, metItem.energyIntensityId);
		metsRegimeId = "";
		this.metsValue = 0;
	}



	public double getEnergyExpenditure(final double kgWeight) {
		// Duration is in minutes, e.g. 4 METs, 70 kg and 30 minutes give 140.
		return this.metsValue * kgWeight * duration / 60.0;
	}
}
