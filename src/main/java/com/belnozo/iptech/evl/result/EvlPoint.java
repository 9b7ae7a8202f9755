/*
 * One corner point of an EvlBox.
 */
package com.belnozo.iptech.evl.result;

/**
 * A point of an oriented box.
 * @see EvlBox
 */
public class EvlPoint
{
}
