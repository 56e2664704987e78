/*
 * Stand-in for the AdMob advert request, which no registry here serves: the builder collects the
 * test device ids into the request, and nothing is sent anywhere.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	private final List<String> m_testDevices;

	private AdRequest(List<String> testDevices)
	{
		m_testDevices = testDevices;
	}

	public static final class Builder
	{
		private final List<String> m_testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId)
		{
			m_testDevices.add(deviceId);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(new ArrayList<String>(m_testDevices));
		}
	}
}
