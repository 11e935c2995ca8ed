/*
 * Holds a response code and a message with that code appended, so new IabResult(6, "x") prints
 * "IabResult: x (response: 6)". Only 0 is success; every other code, cancel included, is a
 * failure.
 */
package com.lanmerix.Billing.Util;

/**
 * The outcome of a billing operation: the response of Google Play's billing service (0 is
 * success, 1 user cancelled) or one of IabHelper's own negative codes, with a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/**
	 * The user left the purchase screen, or the service answered "user cancelled".
	 */
	public boolean isCanceled() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
