package com.dalvibex.client.config;

/**
 * The input controller that the cloud play client uses.
 */
public class ControllerConfig
{
	/** Cloud plays are driven from the device's touch screen. */
	public static String getController() {
		// Every call returns this same value.
		return "touch";
	}
}
