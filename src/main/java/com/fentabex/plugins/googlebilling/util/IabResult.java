/*
 * Pairs a store response code with a message; only code 0 is success, so isFailure is true for
 * every other code.
 */
package com.fentabex.plugins.googlebilling.util;

public class IabResult
{
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public boolean isSuccess()
	{
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
