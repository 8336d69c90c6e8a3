package org.jalrenor.eventing.uem;

/**
 * Thrown by {@link EventDecoder} when a {@code Message} cannot be decoded into a valid {@link Event}.
 */
public class DecodeException extends Exception {

    /**
     * @param message what made the message undecodable
     */
    public DecodeException(String message) {
        super(message);
    }

    /**
     * @param message what made the message undecodable
     * @param cause   the underlying parse or validation failure
     */
    public DecodeException(String message, Throwable cause) {
        // Keeps the cause so the parse or validation error shows in the stack trace.
        super(message, cause);
    }
}
