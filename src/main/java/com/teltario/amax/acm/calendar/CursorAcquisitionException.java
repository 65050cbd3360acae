/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.teltario.amax.acm.calendar;

public class CursorAcquisitionException extends RuntimeException {
    public CursorAcquisitionException(Throwable throwable) {
        super(throwable);
    }
}
