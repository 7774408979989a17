/*
 * Maps purchase kinds to two spellings: a broker string returned by toString and parsed by
 * fromString, and a viewer notation matched by getPurchaseType. calculateDownloadEntitlementType
 * returns FREE for free folios and otherwise looks up the folio's entitlement type, falling back
 * to UNKNOWN.
 */
package com.belrerel.android.momentum.analytics;

import com.belrerel.android.momentum.model.Folio;

public enum PurchaseType {

	SINGLE("single", "receipt"),
	SUBSCRIPTION("subscription","subscription"),
	FREE("free","free"),
	EXTERNAL("external","integrator"),
	PROMOTION("promotion","promotion"),
	OTHER("other","other"),
	UNKNOWN(null,null); // in case this is otherwise unknown..

    String _purchaseType;
    String _viewerPurchaseTypeNotation;

    PurchaseType(String broker, String viewerPurchaseTipeNotation){
        _purchaseType = broker;
        _viewerPurchaseTypeNotation = viewerPurchaseTipeNotation;
    }
    

    @Override
    public String toString(){
    	return _purchaseType;
    }
    
    public String getViewerPurchaseTypeNotation(){
    	return _viewerPurchaseTypeNotation;
    }
    /**
     * A free folio yields FREE whatever its entitlement type says.
     */
    public static PurchaseType calculateDownloadEntitlementType(Folio folio){
    	if(folio.isFree()){
    		return FREE;
    	}
    	else{
    		return getPurchaseType(folio.getEntitlementType());
    	}
    }

    /**
     * Exact, case-sensitive match on the viewer notation, so "integrator" gives EXTERNAL; null or
     * unmatched input gives UNKNOWN.
     */
    public static PurchaseType getPurchaseType(String purchaseType){
    	for(PurchaseType pt : PurchaseType.values()){
			if(pt!=UNKNOWN){ // don't match UNKNOWN against a null or unknown
				if(pt._viewerPurchaseTypeNotation.equals(purchaseType)){
					return pt;
				}
			}
		}
		return UNKNOWN;
	}
    
    /**
	 * Take a String and parse it to return the corresponding PurchaseType
	 *
	 * @return the purchase type, or null if none matches
	 */
    public static PurchaseType fromString(String brokerString) {
        PurchaseType purchaseType = null;
        if(brokerString != null) {
            // The input is trimmed and compared case-insensitively, so " Single " gives SINGLE;
            // UNKNOWN's null name never matches, and null input returns null.
            brokerString = brokerString.trim();
            for(PurchaseType b : PurchaseType.values()) {
                if(brokerString.equalsIgnoreCase(b.toString())) {
                    purchaseType = b;
                    break;
                }
            }
        }
        return purchaseType;
    }
    
}
