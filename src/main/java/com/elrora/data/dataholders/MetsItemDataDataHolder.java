package com.elrora.data.dataholders;

import java.util.Date;

public class MetsItemDataDataHolder extends PrimaryKeyDataHolder {

	//Serial version uid
	private static final long serialVersionUID = -3080584609550684939L;

	//Fields

	// localID of the measureEvent
	protected String measureEventId;
	// Timestamp of the measureEvent
	protected Date date;
	public int duration;
	public double energyExpenditure;
	// The name of the intensity that was actually specified in the mets calculator.
	protected String energyIntensityName;
	public String energyIntensityId;
	//Constructors
	public MetsItemDataDataHolder(final String itemIdArg, final String itemNameArg, final String tagName) {
		super(itemIdArg, itemNameArg, tagName);
	}

	public MetsItemDataDataHolder(final String itemIdArg, final String itemNameArg,
                                  final String measureEventIdArg ,final Date dateArg, final int durationArg,
                                  final double energyExpenditureArg, final String energyIntensityNameArg
								  , final String energyIntensityIdArg) {
		// The tag name is always empty when built through this constructor.
		this(itemIdArg, itemNameArg,"");
		measureEventId = measureEventIdArg; 
		// A copy is stored so the caller's Date can change without affecting this item; null is
		// kept as null.
		date = null == dateArg ? null : (Date)dateArg.clone();
		duration = durationArg;
		energyExpenditure = energyExpenditureArg;
		energyIntensityName = energyIntensityNameArg;
		energyIntensityId = energyIntensityIdArg;
	}

	//Methods
	public String getMeasureEventId() {
		return this.measureEventId;
	}

	public Date getDate() {
		// Returns a copy so callers cannot change the stored date.
		return null == date ? null : (Date)date.clone(); 
	}

	public String getEnergyIntensityName() {
		return this.energyIntensityName;
	}

	public void setDate(final Date dateArg) {
		// A copy is stored; unlike the constructor, null is not accepted here.
		this.date = (Date)dateArg.clone();
	}

	public void setEnergyIntensityName(final String energyIntensityName) {
		this.energyIntensityName = energyIntensityName;
	}

	/**
	 * Returns an intensity item built from the stored energy intensity id and name.
	 */
    public IntensityItemDataHolder getIntensityItem() {
        // The intensity item gets an empty tag name and 0.0 as its last argument.
        return new IntensityItemDataHolder(this.energyIntensityId,
									this.energyIntensityName,
									"",
									0.0);
    }
}
