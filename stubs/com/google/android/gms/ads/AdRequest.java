/*
 * Stand-in for the AdMob advert request, which no registry here serves. No advert is ever fetched,
 * so the request carries nothing and the test device ids are not kept.
 */
package com.google.android.gms.ads;

public class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	public static final class Builder
	{
		public Builder addTestDevice(String deviceId)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
