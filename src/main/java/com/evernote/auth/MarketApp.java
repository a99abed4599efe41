/*
 * Lists the installable apps, each pairing an Android package name with an AppVariant product code
 * used for release-property lookups. Constant order matters, because ordinals are sent as intent
 * extras and turned back into constants by fromOrdinal.
 */
package com.evernote.auth;

import com.evernote.releaseprops.AppVariant;

public enum MarketApp {
	
    EVERNOTE(             "com.evernote", AppVariant.EVERNOTE),
    EVERNOTE_WIDGET(      "com.evernote.widget", AppVariant.EVERNOTE_WIDGET),
    FOOD(                 "com.evernote.food", AppVariant.FOOD),
    HELLO(                "com.evernote.hello", AppVariant.HELLO),
    SKITCH(               "com.evernote.skitch", AppVariant.SKITCH),
    SKITCHDEV(            "com.evernote.skitch.dev", AppVariant.SKITCHDEV),
    SKITCHBETA(           "com.evernote.skitch.beta", AppVariant.SKITCHBETA),
    SKITCHWORLD(          "com.evernote.skitch.world", AppVariant.SKITCHWORLD),
    OFFICE_SUITE(         "com.mobisystems.editor.office_with_reg", AppVariant.OFFICE_SUITE),
    /**
     * Ordinals travel in install broadcasts, so new constants belong after this one; inserting
     * earlier shifts existing values.
     */
    EVERNOTE_WORLD(       "com.evernote.world", AppVariant.EVERNOTE_WORLD),
    ;

    private final String packageName;
    private final AppVariant productCode;

    MarketApp( String packageName, AppVariant productCode ) {
    	this.packageName = packageName;
    	this.productCode = productCode;
    }

    public final String getPackageName() {
        return packageName;
    }
    
    
    public final AppVariant getProductCode() {
    	return this.productCode;
    }
    

    /**
	 * @param ordinal
	 * @return the app that corresponds to the given ordinal value
	 */
	public static MarketApp fromOrdinal(int ordinal) {
  	  // Scans all ten constants: for example, 9 returns EVERNOTE_WORLD, while a negative value or
  	  // 10 matches none and throws.
  	  for (final MarketApp marketApp : MarketApp.values()) {
  		  if (marketApp.ordinal() == ordinal ) {
  			  return marketApp;
  		  }
  	  }
  	  
  	  // you gave us a bad ordinal value
  	  throw new IllegalArgumentException("Unknown/bad app value: " + ordinal);
  }


    
}
