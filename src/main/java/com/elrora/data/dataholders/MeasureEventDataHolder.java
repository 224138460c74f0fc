package com.elrora.data.dataholders;

import java.util.Date;

/**
 * A meal's measure event; the tag name is that of its day definition.
 */
public class MeasureEventDataHolder extends PrimaryKeyDataHolder {
	private static final long serialVersionUID = 1L;

	public String mealDefinitionId;
	public int rowState;
	private Date dtTm;

	public MeasureEventDataHolder(String id, String name, String tagName) {
		super(id, name, tagName);
	}

	public Date getDtTm() {
		return dtTm;
	}

	public void setDtTm(Date dtTm) {
		this.dtTm = dtTm;
	}
}
