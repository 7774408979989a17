package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.library.operation.OperationOwner;
import com.belrerel.android.momentum.persistence.Persistable;

/**
 * Content is also an OperationOwner and Persistable, so operations can be registered against it
 * and it can be saved or removed; T is the concrete content type.
 */
public interface Content<T> extends OperationOwner, Persistable {
	/**
	 * The local storage identifier for this Content.<br>
	 * <br>
	 * Note, this is used as the Id for persistence, so it will never
	 * change even if the server backing record changes.
	 * 
	 * @return the local uuid
	 */
	public String getLocalStorageId();
	
	/**
	 * Returns the approximate size of the content when downloaded
	 * @return the estimated size of the content
	 */
	public long getDownloadSize();
}
