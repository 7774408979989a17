package com.belrerel.android.momentum.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Represents an entitlement for a subscriber.
 */
public class Entitlement {

    /**
     * ID of the product associated with this entitlement for the subscriber.
     */
    public String productId = null;

    /**
     * Type of this entitlement.
     */
    public String type = null;

    /**
     * ID of the entitled subscriber.
     */
    public String subscriberId = null;

    /**
     * Subscriber type.
     */
    public String subscriberType = null;

    /**
     * Get a string representation.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("type", type)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = false;

        if (obj instanceof Entitlement) {
            Entitlement other = (Entitlement)obj;

            isEqual = Objects.equal(productId, other.productId) &&
                    Objects.equal(type, other.type) &&
                    Objects.equal(subscriberId, other.subscriberId) &&
                    Objects.equal(subscriberType, other.subscriberType);
        }

        return isEqual;
    }
}
