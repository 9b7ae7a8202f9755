/*
 * One decoded label, or one part of a multiple result, as handed out by EvlResultManager.GetResult.
 * Native code fills the public fields.
 */
package com.belnozo.iptech.evl.result;

import java.util.Arrays;

/**
 * A decoding result.
 */
public class EvlResult
{
	/**
	 * EVL symbology identifier
	 */
	public int symbology;
	/**
	 * Symbology subtype
	 */
	public int subtype;
	/**
	 * Number of bytes of stringValue
	 */
	public int stringLength;
	/**
	 * Decoded data
	 */
	public byte[] stringValue;
	/**
	 * True when the result is one part of a multiple result
	 */
	public boolean partOfMultipleResult;
	/**
	 * AIM identifier of the label
	 */
	public String AimID;
	/**
	 * 1 when the label was read in inverse video
	 */
	public int inverseCode;

	@Override
	public String toString()
	{
		return "Symbology " + symbology + " Subtype " + subtype + " AimID " + AimID + " Length " + stringLength
				+ " Multiple " + partOfMultipleResult + " Inverse " + inverseCode + " Value " + Arrays.toString(stringValue);
	}
};
