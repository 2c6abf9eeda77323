/*
 * Unchecked IllegalArgumentException signalling data too long, optionally with a message.
 */
package com.aldetra.pos.qr;

public class DataTooLongException extends IllegalArgumentException {
  public DataTooLongException() {
  }

  public DataTooLongException(String mesage) {
    super(mesage);
  }
}
