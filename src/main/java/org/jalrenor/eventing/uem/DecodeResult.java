package org.jalrenor.eventing.uem;

import org.jalrenor.eventing.facade.Message;

/**
 * Per-message result of {@link EventDecoder#decodeBatch}. Carries either the successfully decoded {@link Event} or the
 * {@link DecodeException} that prevented it, alongside the original {@link Message}.
 */
public final class DecodeResult {

    private final Message source;
    private final Event event;
    private final DecodeException failure;

    private DecodeResult(Message source, Event event, DecodeException failure) {
        this.source = source;
        this.event = event;
        this.failure = failure;
    }

    public static DecodeResult success(Message source, Event event) {
        return new DecodeResult(source, event, null);
    }

    public static DecodeResult failure(Message source, DecodeException failure) {
        return new DecodeResult(source, null, failure);
    }

    /**
     * Success is judged by a non-null event. decodeMessage never returns null, so a result built
     * from it is a success, and a failure result always carries its DecodeException instead.
     */
    public boolean isSuccess() {
        return event != null;
    }

    public Message getSource() {
        return source;
    }

    public Event getEvent() {
        return event;
    }

    public DecodeException getFailure() {
        return failure;
    }
}
