package com.belrerel.android.momentum.distribution;

import com.belrerel.android.momentum.model.vo.FolioDescriptor;

/**
 * The distribution server's answer to an entitlement verification: the folio as the server
 * describes it, and the nonce that the download complete call must send back.
 */
public class EntitlementVerificationResponse {

	public FolioDescriptor folioDescriptor = null;

	public String downloadCompleteNonce = null;
}
