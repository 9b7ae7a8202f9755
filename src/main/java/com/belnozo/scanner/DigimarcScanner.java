/*
 * Extends HalogenScanner: when this class is initialized it adds one entry to the inherited
 * property index map, and it appends a Digimarc version, read from the engine, to the engine info.
 */
package com.belnozo.scanner;

import android.content.Context;

import com.belnozo.iptech.evl.command.EvlProperty;

import java.util.HashMap;

public class DigimarcScanner extends HalogenScanner {

	 static { 
		 // add the Digimarc specific property to the inherited property index map
		 mPropIndexHashMap.put(65536, 16061);}

	public DigimarcScanner( IScannerListener listener, Context ctx, boolean accelerated ) {
		super( listener, ctx, accelerated );
		
	}

	@Override
	public HashMap<String, String> getScanEngineInfo() {
		HashMap<String, String> engineInfo = super.getScanEngineInfo();
 		// If the parent returns null, null is returned as is and no property is read.
 		if (engineInfo != null) {
			EvlProperty evlProp = new EvlProperty( 16062 );
			super.getPropertyFromEVL(evlProp);
			engineInfo.put( "Digimarc version", getEvlPropertyStringValue(evlProp) );
		}
		return engineInfo;
	}
}
