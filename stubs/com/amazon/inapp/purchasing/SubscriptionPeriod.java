/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * When a subscription started and, once it has, ended (null while it runs).
 */
public final class SubscriptionPeriod {
	private final Date _startDate;
	private final Date _endDate;

	SubscriptionPeriod(Date startDate, Date endDate) {
		_startDate = startDate;
		_endDate = endDate;
	}

	public Date getStartDate() {
		return _startDate;
	}

	public Date getEndDate() {
		return _endDate;
	}
}
