package com.belrerel.android.momentum.persistence;

/**
 * Marker interface for persistable model objects.
 */
public interface Persistable {}
