/*
 * Declares an empty class with no fields or methods.
 */
package com.belrerel.android.momentum.utils;

public class ModificationKey {
}
