/*
 * Holds a compile-time debug flag, here switched off.
 */
package com.dalnetia.kingdomwardeluxe.main;

public class Config {
	public static final boolean DEBUG = false;
}
