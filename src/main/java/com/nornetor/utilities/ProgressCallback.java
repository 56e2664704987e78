/*
 * Declares a single cancel hook for long-running work.
 */
package com.nornetor.utilities;

public interface ProgressCallback
	{
	public void cancel();
	}
