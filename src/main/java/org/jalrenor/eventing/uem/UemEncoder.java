package org.jalrenor.eventing.uem;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jalrenor.eventing.facade.Message;

/**
 * Encodes a Unified Event Model {@link Event} into the eventing-facade's transport-neutral
 * {@link Message}.
 */
public final class UemEncoder {

    /** Schema version stamped on every message produced through this library; there is no caller-supplied override. */
    private static final String UEM_SCHEMA_VERSION = SchemaVersion.SCHEMA_VERSION_V2;

    private UemEncoder() {}

    /**
     * Convert a UEM {@link Event} to a {@link Message} suitable for sending through the eventing facade.
     *
     * <p>Field to header mapping:
     *
     * <pre>
     *   ce-specversion       = event.specVersion
     *   ce-id                = event.id
     *   ce-source            = event.source
     *   ce-type              = event.type
     *   ce-subject           = event.subject
     *   ce-datacontenttype   = event.dataContentType
     *   ce-dataschema        = event.dataSchema
     *   eh-&lt;k&gt;                 = event.eventHeaders[k]
     *   x-schema-version     = 2
     * </pre>
     *
     * <p>Reserved leading-underscore transport metadata (e.g. {@code _tenant-id},
     * {@code _partition-extension}) should be placed on {@link Event#getTransportHeaders()} with the
     * leading {@code _}.
     *
     * @param event non-{@code null} UEM event with a non-null {@code data} subtree that serializes to JSON
     * @return a transport {@link Message} ready to hand to an eventing-facade backend
     * @throws NullPointerException     if {@code event} is {@code null}
     * @throws IllegalStateException    when {@link Event#getData()} is null
     * @throws IllegalArgumentException when a required envelope attribute is blank or malformed
     */
    public static Message encodeToMessage(Event event) {
        // Passing a null tenant keeps the backend's default tenant.
        return encodeToMessage(event, null);
    }

    /**
     * Convert a UEM {@link Event} to a {@link Message} carrying the given tenant id.
     *
     * @param event    non-{@code null} UEM event with a non-null {@code data} subtree
     * @param tenantId tenant id stamped on the message; {@code null} keeps the backend
     *                 default tenant
     * @return a transport {@link Message} carrying the supplied {@code tenantId}
     */
    public static Message encodeToMessage(Event event, String tenantId) {
        Objects.requireNonNull(event, "event must not be null");
        // Validation runs before serialization, so a bad envelope fails before any message is
        // built.
        validate(event);
        return Message.builder()
                .payload(serializeData(event))
                .payloadVersion(0)
                .key(resolveKey(event))
                .timestamp(parseTime(event.getTime()))
                .headers(buildHeaders(event))
                .tenantId(tenantId)
                .build();
    }

    private static void validate(Event event) {
        requireNonBlank(event.getSpecVersion(), "specversion");
        requireNonBlank(event.getId(), "id");
        requireNonBlank(event.getSource(), "source");
        requireNonBlank(event.getType(), "type");
        requireNonBlank(event.getSubject(), "subject");
        requireNonBlank(event.getTime(), "time");
        requireNonBlank(event.getDataContentType(), "datacontenttype");
        requireNonBlank(event.getDataSchema(), "dataschema");
        if (event.getData() == null) {
            throw new IllegalStateException("event.data must be non-null");
        }
        // Strict 3-segment check.
        String[] segments = event.getType().split("\\.");
        // Only segments are counted here, and their characters are not checked the way
        // EventBuilder's pattern checks them.
        if (segments.length != 3) {
            throw new IllegalArgumentException(
                    "event.type must have exactly 3 dot-separated segments, got: " + event.getType());
        }
    }

    private static byte[] serializeData(Event event) {
        try {
            // Only the data tree becomes the payload, and every envelope field travels in headers.
            return EnvelopeMappers.shared().writeValueAsBytes(event.getData());
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Failed to serialize v2 (Unified Event Model) data payload: " + e.getMessage(), e);
        }
    }

    /**
     * Resolve the message partition / ordering key. Falls back to the semantic subject.
     */
    private static String resolveKey(Event event) {
        String override = event.getKey();
        // A blank override falls back to subject, which validate has already shown to be
        // non-blank.
        if (override != null && !override.isBlank()) {
            return override;
        }
        return event.getSubject();
    }

    private static Map<String, String> buildHeaders(Event event) {
        // Insertion order is kept, so headers come out in the order they are written here.
        Map<String, String> headers = new LinkedHashMap<>();
        if (event.getTransportHeaders() != null) {
            // Transport headers go in first, so the ce-*, eh-* and schema-version entries written
            // after them replace any transport header with the same name.
            headers.putAll(event.getTransportHeaders());
        }
        headers.put("ce-specversion", event.getSpecVersion());
        headers.put("ce-id", event.getId());
        headers.put("ce-source", event.getSource());
        headers.put("ce-type", event.getType());
        headers.put("ce-subject", event.getSubject());
        headers.put("ce-datacontenttype", event.getDataContentType());
        headers.put("ce-dataschema", event.getDataSchema());
        if (event.getEventHeaders() != null) {
            for (Map.Entry<String, String> e : event.getEventHeaders().entrySet()) {
                // The "eh-" prefix is added here and stripped again by EventDecoder, so the key
                // "trace" travels as "eh-trace".
                headers.put("eh-" + e.getKey(), e.getValue());
            }
        }
        // Version is statically v2.
        headers.put(SchemaVersion.SCHEMA_VERSION_HEADER, UEM_SCHEMA_VERSION);
        return headers;
    }

    private static Instant parseTime(String time) {
        try {
            // Any RFC 3339 offset is accepted here and converted to an instant, for example
            // "+02:00". An offset is required.
            return OffsetDateTime.parse(time).toInstant();
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "event.time is not a valid RFC 3339 timestamp: " + time, e);
        }
    }

    private static String requireNonBlank(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }
}
