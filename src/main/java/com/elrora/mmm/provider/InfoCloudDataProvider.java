/*
 * Contract for supplying the text lines of an info cloud, given unit strings.
 */
package com.elrora.mmm.provider;

public interface InfoCloudDataProvider {

	CharSequence[] getDataForCloud(String ... unitStrings);
	
}
