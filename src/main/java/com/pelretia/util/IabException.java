package com.pelretia.util;

/**
 * Thrown by IabHelper's synchronous operations; carries the failed IabResult.
 */
public class IabException extends Exception
{
	private final IabResult mResult;

	public IabException(int response, String message)
	{
		super(message);
		// The exception and its result share one message, so the two always match.
		mResult = new IabResult(response, message);
	}

	public IabResult getResult()
	{
		return mResult;
	}
}
