/*
 * Unchecked exception that carries only a message and needs no throws declaration.
 */
package com.kt.cloud.openstackapigw.exceptions;

public class InvalidStateException extends RuntimeException {

    public InvalidStateException(String message) {
        super(message);
    }
}
