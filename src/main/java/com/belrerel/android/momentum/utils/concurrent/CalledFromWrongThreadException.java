/*
 * Unchecked exception that carries a caller-supplied message and adds no fields or behavior of its
 * own.
 */
package com.belrerel.android.momentum.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

  private static final long serialVersionUID = -2198043386254966905L;

  public CalledFromWrongThreadException(String message) {
    super(message);
  }
}
