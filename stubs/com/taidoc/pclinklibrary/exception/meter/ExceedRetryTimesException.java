// Stand-in for ExceedRetryTimesException of the vendor meter library com.taidoc.pclinklibrary (no
// registry serves it): unchecked; thrown when the meter gives no answer to a request.
package com.taidoc.pclinklibrary.exception.meter;

public class ExceedRetryTimesException extends RuntimeException {

	public ExceedRetryTimesException(String message) {
		super(message);
	}
}
