/*
 * Serializable holder of a number, an hour, a minute and three progress values.
 */
package com.garlario.aqdimm;

import java.io.Serializable;

public class SmartMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public int number;
	
	public int hour;
	public int minute;
	
	public int progressA;
	public int progressB;
	public int progressC;
	
}
