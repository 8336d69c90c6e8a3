package org.jalrenor.eventing.uem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes the eventing-facade's transport-neutral {@link Message} into a Unified Event Model {@link Event}.
 *
 * <p>Instantiate one {@code EventDecoder} with the caller's data {@link ObjectMapper} and reuse it. The decoder holds
 * only an immutable constructor-injected mapper and is safe for concurrent use. It does not check the inbound
 * schema-version header.
 *
 * <p>Envelope fields are read from fixed {@code ce-*} header names. Only the mapper used to deserialize the
 * {@code data} payload is caller-supplied.
 */
public final class EventDecoder {

    private static final Logger log = LoggerFactory.getLogger(EventDecoder.class);

    /**
     * This is the same pattern as EventBuilder's, but here a mismatch is only logged.
     */
    private static final Pattern TYPE_PATTERN =
            Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    private final ObjectMapper dataMapper;

    /**
     * The mapper is attached to each decoded Event for getDataAs. Payload parsing always uses the
     * shared envelope mapper.
     */
    public EventDecoder(ObjectMapper dataMapper) {
        this.dataMapper = Objects.requireNonNull(dataMapper, "dataMapper must not be null");
    }

    /**
     * Decode a single {@link Message} into an {@link Event}.
     *
     * <p>The {@code ce-*} Cloud Events headers are mapped onto corresponding {@link Event} fields and the
     * {@code time} is taken from the message timestamp.
     *
     * <p>Only {@code eh-*} headers are collected into {@link Event#getEventHeaders()}, with the prefix removed.
     *
     * @throws DecodeException if the message is {@code null}, the payload is empty, the data JSON
     *                         cannot be parsed, or any required field is missing or malformed
     */
    public Event decodeMessage(Message msg) throws DecodeException {
        if (msg == null) {
            throw new DecodeException("message must not be null");
        }
        // Missing headers are treated as an empty map, so the required-field checks later report a
        // DecodeException instead of a NullPointerException.
        Map<String, String> headers = msg.getHeaders() != null ? msg.getHeaders() : Map.of();

        byte[] payload = msg.getPayload();
        if (payload == null || payload.length == 0) {
            throw new DecodeException("payload must not be null or empty");
        }

        JsonNode data;
        try {
            // The whole payload is the data subtree, and the envelope comes only from headers. Any
            // parse failure, checked or not, becomes a DecodeException.
            data = EnvelopeMappers.shared().readTree(payload);
        } catch (Exception e) {
            throw new DecodeException(
                    "Failed to parse v2 (Unified Event Model) data payload: " + e.getMessage(), e);
        }

        Event event = new Event();
        event.setSpecVersion(headers.get("ce-specversion"));
        event.setId(headers.get("ce-id"));
        event.setSource(headers.get("ce-source"));
        event.setType(headers.get("ce-type"));
        event.setSubject(headers.get("ce-subject"));
        event.setDataContentType(headers.get("ce-datacontenttype"));
        event.setDataSchema(headers.get("ce-dataschema"));
        event.setEventHeaders(collectEventHeaders(headers));
        event.setData(data);
        event.setDataMapper(dataMapper);
        // time comes only from the message timestamp. No header is read for it, so a message
        // without a timestamp fails validation on the time field.
        if (msg.getTimestamp() != null) {
            event.setTime(EventBuilder.RFC3339_MS_UTC.format(msg.getTimestamp()));
        }
        validate(event);
        return event;
    }

    private static Map<String, String> collectEventHeaders(Map<String, String> headers) {
        Map<String, String> result = null;
        // The prefix match is case-sensitive, so "eh-trace" yields the key "trace". The method
        // returns null rather than an empty map when no such header exists.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() == null || !e.getKey().startsWith("eh-")) {
                continue;
            }
            if (result == null) {
                result = new HashMap<>();
            }
            result.put(e.getKey().substring("eh-".length()), e.getValue());
        }
        return result;
    }

    /**
     * Decode every {@link Message} in a {@link MessageBatch} independently. Never calls {@code batch.ack}; the
     * caller decides what to process and which offsets to advance.
     */
    public List<DecodeResult> decodeBatch(MessageBatch batch) {
        // A null batch throws instead of producing results. A null message list yields an empty
        // list.
        Objects.requireNonNull(batch, "batch must not be null");
        List<Message> messages = batch.getMessages();
        if (messages == null) {
            return List.of();
        }
        List<DecodeResult> results = new ArrayList<>(messages.size());
        for (Message msg : messages) {
            try {
                // Each message is decoded on its own, and a null element becomes a failure result.
                // Only DecodeException is caught, so any other runtime exception ends the whole
                // batch.
                results.add(DecodeResult.success(msg, decodeMessage(msg)));
            } catch (DecodeException e) {
                results.add(DecodeResult.failure(msg, e));
            }
        }
        return results;
    }

    private static void validate(Event ev) throws DecodeException {
        // Checks run in this order, so the first missing field in this list is the one reported.
        requireNonBlank(ev.getSpecVersion(), "specversion");
        requireNonBlank(ev.getId(), "id");
        requireNonBlank(ev.getSource(), "source");
        requireNonBlank(ev.getType(), "type");
        requireNonBlank(ev.getSubject(), "subject");
        requireNonBlank(ev.getTime(), "time");
        requireNonBlank(ev.getDataContentType(), "datacontenttype");
        requireNonBlank(ev.getDataSchema(), "dataschema");
        if (ev.getData() == null) {
            throw new DecodeException("data must be non-null");
        }
        // Non-conforming types are only logged; strict 3-segment validation is the builder's responsibility.
        if (!TYPE_PATTERN.matcher(ev.getType()).matches()) {
            log.warn("unified: decode: non-conforming type format, accepting anyway: {}", ev.getType());
        }
        try {
            // OffsetDateTime.parse accepts any offset and fraction length, which is looser than
            // the builder's format.
            OffsetDateTime.parse(ev.getTime());
        } catch (DateTimeParseException e) {
            throw new DecodeException("time is not a valid RFC 3339 timestamp: " + ev.getTime(), e);
        }
    }

    private static void requireNonBlank(String value, String field) throws DecodeException {
        if (value == null || value.isBlank()) {
            throw new DecodeException(field + " must not be blank");
        }
    }
}
