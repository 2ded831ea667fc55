package com.i2c.hsm.api;

/**
 * Stand-in for the HSM client library, which cannot be had here: what the HSM answered, "00" when
 * a value was generated or verified and "01" when a verification failed, and the generated value.
 */
public class HSMResponse
{
	private String responseCode;
	private String responseData;

	public HSMResponse(String responseCode, String responseData)
	{
		this.responseCode = responseCode;
		this.responseData = responseData;
	}
	public String getResponseCode()
	{
		return responseCode;
	}
	public String getResponseData()
	{
		return responseData;
	}
}
