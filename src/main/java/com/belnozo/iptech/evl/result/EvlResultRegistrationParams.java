/*
 * Parameters of a result manager registration; the callers use the defaults.
 */
package com.belnozo.iptech.evl.result;

/**
 * Registration parameters handed to EvlResultManager.Create.
 */
public class EvlResultRegistrationParams
{
}
