package com.pelretia.util;

/**
 * The outcome of an in-app billing operation: a response code and a message. Codes 0 and above
 * are Google Play's own (0 OK, 1 user canceled, 3 billing unavailable, 7 item already owned,
 * 8 item not owned); negative codes are IabHelper's (see IabHelper.IABHELPER_*).
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		// Only code 0 is success; negative and positive codes alike count as failures.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
