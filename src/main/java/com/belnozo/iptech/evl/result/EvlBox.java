/*
 * Holds the four corner points of an oriented box as public, mutable fields that the constructor
 * sets and toString prints.
 */
package com.belnozo.iptech.evl.result;

/**
 * <strong>This class represents an oriented box with four points.</strong><br>
 * The box is represented by four arguments: DwLx, DwRx, UpRx, UpLx<br>
 * @see EvlPoint
 */
public class EvlBox
{
	/**
	 * Down left point
	 */
	public EvlPoint dwLx;		
	/**
	 * Down right point
	 */
	public EvlPoint dwRx;		
	/**
	 * Up left point
	 */
	public EvlPoint upLx;		
	/**
	 * Up right point
	 */
	public EvlPoint upRx;		

	/**
	 * Parameter order is down-left, down-right, up-left, up-right, which differs from the order
	 * toString prints.
	 */
	public EvlBox(EvlPoint dwLx, EvlPoint dwRx, EvlPoint upLx, EvlPoint upRx){
		this.dwLx = dwLx;
		this.dwRx = dwRx;
		this.upLx = upLx;
		this.upRx = upRx;
	}
	
	@Override
	public String toString()
	{
		// Prints upRx before upLx; a null point appears as "null" through string concatenation.
		return "DwLx " + dwLx + " DwRx " + dwRx + " UpRx " + upRx + " UpLx " + upLx;
	}
};
