// Stand-in for PCLinkLibraryEnum of the vendor meter library com.taidoc.pclinklibrary (no registry serves it).
package com.taidoc.pclinklibrary.constant;

public class PCLinkLibraryEnum {

	/** Whose records on the meter are meant. */
	public enum User {
		CurrentUser
	}
}
