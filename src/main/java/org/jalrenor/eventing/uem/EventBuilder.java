package org.jalrenor.eventing.uem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Fluent builder for {@link Event}.
 *
 * <p>A {@link #dataMapper(ObjectMapper)} must be set before {@link #data(Object)} is called, since the mapper is used
 * to convert the POJO to a {@code JsonNode}. {@link #data(Object)} checks that this requirement is satisfied.
 *
 * <p><strong>Not thread-safe:</strong> an {@code EventBuilder} holds mutable state and must not be shared across
 * threads. Construct one {@code EventBuilder} per {@code Event}.
 *
 * <p>Build-time invariants enforced by {@code build()}:
 * <ul>
 *   <li>{@code source}, {@code type}, {@code subject}, {@code dataSchema} are required and must not be blank</li>
 *   <li>{@code type} must have exactly 3 dot-separated segments matching {@code [A-Za-z0-9_-]+}</li>
 *   <li>{@code id} and {@code time} are defaulted if not set ({@code ce-id} to {@link UUID#randomUUID()},
 *       {@code time} to {@link Instant#now()} rendered as the v2 (Unified Event Model) format
 *       {@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'} UTC) unless overridden</li>
 *   <li>Either {@link #data(Object)} or {@link #rawData(JsonNode)} / {@link #rawData(byte[])} must be set, but not both</li>
 * </ul>
 */
public final class EventBuilder {

    private static final String SPEC_VERSION = "1.0";

    private static final String DATA_CONTENT_TYPE = "application/json";

    /**
     * Package-visible so EventDecoder formats message timestamps exactly as the builder does.
     * Milliseconds always print as three digits, so half a second renders as ".500Z" and finer
     * precision is cut off. The 'Z' is a literal, so parsing with this formatter rejects any other
     * offset.
     */
    static final DateTimeFormatter RFC3339_MS_UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /**
     * Exactly three segments made of letters, digits, '_' or '-'. "a.b.c" passes, while "a.b",
     * "a.b.c.d" and "a..c" fail. EventDecoder keeps a copy of this pattern but only logs a
     * mismatch.
     */
    private static final Pattern TYPE_PATTERN =
            Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    // Required
    private String source;
    private String type;
    private String subject;
    private String dataSchema;

    // Overridable / optional
    private String id;
    private String time;

    // eh-* extensions written as application-level typed headers
    private Map<String, String> eventHeaders;

    // Transport-level metadata (Kafka / intake controls)
    private String key;
    private Map<String, String> transportHeaders;

    // Object Mapper
    private ObjectMapper dataMapper;

    // Data: exactly one of dataValue / rawDataNode / rawDataBytes is set
    private Object dataValue;
    /**
     * These flags record which setter was called, separately from the stored value. A null
     * argument therefore still counts as set for the mutual-exclusion checks.
     */
    private boolean dataSet;
    private JsonNode rawDataNode;
    private byte[] rawDataBytes;
    private boolean rawDataSet;

    EventBuilder() {
    }

    /**
     * Mapper used by {@link #data(Object)} to convert the POJO to a {@code JsonNode}. Must be set before {@code data}
     * is called; {@code data(...)} fails if it is missing.
     *
     * @param mapper a {@link ObjectMapper} to use
     * @return {@code this} builder
     */
    public EventBuilder dataMapper(ObjectMapper mapper) {
        this.dataMapper = mapper;
        return this;
    }

    /**
     * Override for {@code ce-id}; when unset, a {@link UUID#randomUUID()} string is used.
     *
     * @param id value for {@code ce-id}
     * @return {@code this} builder
     */
    public EventBuilder id(String id) {
        this.id = id;
        return this;
    }

    /**
     * Sets {@code ce-source}.
     *
     * @param source value for {@code ce-source}
     * @return {@code this} builder
     */
    public EventBuilder source(String source) {
        this.source = source;
        return this;
    }

    /**
     * Sets {@code ce-type}.
     *
     * @param type value for {@code ce-type}
     * @return {@code this} builder
     */
    public EventBuilder type(String type) {
        this.type = type;
        return this;
    }

    /**
     * Sets {@code ce-subject}.
     *
     * @param subject value for {@code ce-subject}
     * @return {@code this} builder
     */
    public EventBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Override for {@code time}; must be RFC 3339 with millisecond precision and a {@code Z} suffix
     * (i.e. {@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'}). Defaults to {@link Instant#now()} rendered in that format when unset.
     *
     * @param time RFC 3339 millisecond-precision UTC timestamp
     * @return {@code this} builder
     */
    public EventBuilder time(String time) {
        this.time = time;
        return this;
    }

    /**
     * Schema URL identifying the shape of {@code data} (required; maps to {@code ce-dataschema}).
     *
     * @param dataSchema URL pointing to a JSON Schema document
     * @return {@code this} builder
     */
    public EventBuilder dataSchema(String dataSchema) {
        this.dataSchema = dataSchema;
        return this;
    }

    /**
     * Add a single {@code eh-*} extension header. Values are application-level typed headers.
     *
     * @param key   header name (without the {@code eh-} prefix)
     * @param value header value
     * @return {@code this} builder
     */
    public EventBuilder eventHeader(String key, String value) {
        // Adding an existing key again replaces its earlier value.
        if (eventHeaders == null) eventHeaders = new HashMap<>();
        eventHeaders.put(key, value);
        return this;
    }

    /**
     * Bulk-add {@code eh-*} extension headers.
     *
     * @param headers map of logical header names to values; {@code null} is ignored
     * @return {@code this} builder
     */
    public EventBuilder eventHeaders(Map<String, String> headers) {
        if (headers != null) {
            if (eventHeaders == null) eventHeaders = new HashMap<>();
            // Keys already present are overwritten by the bulk map's values.
            eventHeaders.putAll(headers);
        }
        return this;
    }

    /**
     * Set the partitioning / ordering key. When unset or blank, encoders fall back to {@code subject}.
     *
     * @param key record key for the event
     * @return {@code this} builder
     */
    public EventBuilder key(String key) {
        this.key = key;
        return this;
    }

    /**
     * Add a transport-level header.
     *
     * @param key   header name
     * @param value header value
     * @return {@code this} builder
     */
    public EventBuilder transportHeader(String key, String value) {
        if (transportHeaders == null) transportHeaders = new HashMap<>();
        transportHeaders.put(key, value);
        return this;
    }

    /**
     * Bulk-add transport-level headers.
     *
     * @param headers map of header names to values; {@code null} is ignored
     * @return {@code this} builder
     */
    public EventBuilder transportHeaders(Map<String, String> headers) {
        if (headers != null) {
            if (transportHeaders == null) transportHeaders = new HashMap<>();
            transportHeaders.putAll(headers);
        }
        return this;
    }

    /**
     * Provide the POJO for {@code data}. Mutually exclusive with {@link #rawData(JsonNode)} and
     * {@link #rawData(byte[])}.
     *
     * @param value POJO to serialize; must not be {@code null}
     * @return {@code this} builder
     * @throws IllegalStateException if {@code dataMapper(...)} has not been set, or if raw data was already provided
     */
    public EventBuilder data(Object value) {
        if (dataMapper == null) {
            throw new IllegalStateException("dataMapper(...) must be set before data(...) is called");
        }
        // The conflict is reported at the call site, and build() checks it again.
        if (rawDataSet) {
            throw new IllegalStateException("data(...) and rawData(...) are mutually exclusive");
        }
        this.dataValue = value;
        this.dataSet = true;
        return this;
    }

    /**
     * Provide pre-serialized data. Mutually exclusive with {@link #data(Object)}; also with {@link #rawData(byte[])}.
     *
     * @param preSerialized already-serialized {@code JsonNode}; must not be {@code null}
     * @return {@code this} builder
     * @throws IllegalStateException if a POJO was already provided via {@code data()}
     */
    public EventBuilder rawData(JsonNode preSerialized) {
        if (dataSet) {
            throw new IllegalStateException("data(...) and rawData(...) are mutually exclusive");
        }
        this.rawDataNode = preSerialized;
        // Clearing the other raw field makes the last rawData call win between the node and byte
        // forms. Those two forms do not reject each other.
        this.rawDataBytes = null;
        this.rawDataSet = true;
        return this;
    }

    /**
     * Provide pre-serialized JSON bytes for {@code data}.
     *
     * @param jsonBytes already-serialized JSON bytes; must not be {@code null} or empty
     * @return {@code this} builder
     */
    public EventBuilder rawData(byte[] jsonBytes) {
        if (dataSet) {
            throw new IllegalStateException("data(...) and rawData(...) are mutually exclusive");
        }
        // The array is stored without copying and is parsed only in build(). Changes to it made
        // before build() are therefore included.
        this.rawDataBytes = jsonBytes;
        this.rawDataNode = null;
        this.rawDataSet = true;
        return this;
    }

    /**
     * Assemble the configured {@link Event}.
     *
     * @return a new {@link Event} instance
     * @throws IllegalStateException    if neither {@code data} nor {@code rawData} was provided
     * @throws IllegalArgumentException if any required field is blank or {@code type} does not conform
     */
    public Event build() {
        // Blank checks run before validateType, which would throw NullPointerException when
        // matching a null type.
        requireNonBlank(source, "source");
        requireNonBlank(type, "type");
        requireNonBlank(subject, "subject");
        requireNonBlank(dataSchema, "dataSchema");
        validateType(type);

        if (!dataSet && !rawDataSet) {
            throw new IllegalStateException("Either data(...) or rawData(...) must be set");
        }
        if (dataSet && rawDataSet) {
            throw new IllegalStateException("data(...) and rawData(...) are mutually exclusive");
        }

        // A blank id or time counts as unset and receives a default rather than causing a failure.
        String resolvedId = (id == null || id.isBlank()) ? UUID.randomUUID().toString() : id;
        // A supplied time is validated but kept as the caller's own string, not reformatted.
        String resolvedTime = (time == null || time.isBlank()) ? RFC3339_MS_UTC.format(Instant.now()) : validateTime(time);

        JsonNode resolvedData = resolveData();
        // Holds the non-null data invariant whichever source produced the tree.
        if (resolvedData == null) {
            throw new IllegalStateException("Resolved data must be non-null");
        }

        Event event = new Event();
        event.setSpecVersion(SPEC_VERSION);
        event.setId(resolvedId);
        event.setSource(source);
        event.setType(type);
        event.setSubject(subject);
        event.setTime(resolvedTime);
        event.setDataContentType(DATA_CONTENT_TYPE);
        event.setDataSchema(dataSchema);
        // The header maps are copied, so later calls on this builder do not change an Event that
        // was already built.
        event.setEventHeaders(eventHeaders == null ? null : new HashMap<>(eventHeaders));
        event.setData(resolvedData);
        // This may be null when only rawData was used, and getDataAs on the Event then throws
        // IllegalStateException.
        event.setDataMapper(dataMapper);
        event.setKey(key);
        event.setTransportHeaders(transportHeaders == null ? null : new HashMap<>(transportHeaders));
        return event;
    }

    /**
     * The POJO path is checked first. A null raw node, and null or empty raw bytes, all fall
     * through to the final throw.
     */
    private JsonNode resolveData() {
        if (dataSet) {
            return dataMapper.valueToTree(dataValue);
        } else if (rawDataNode != null) {
            return rawDataNode;
        } else if (rawDataBytes != null && rawDataBytes.length > 0) {
            try {
                return EnvelopeMappers.shared().readTree(rawDataBytes);
            } catch (IOException e) {
                throw new IllegalArgumentException("rawData bytes are not valid JSON", e);
            }
        }
        throw new IllegalStateException("rawData was set but no payload provided");
    }

    private static void requireNonBlank(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
    }

    private static void validateType(String type) {
        if (!TYPE_PATTERN.matcher(type).matches()) {
            throw new IllegalArgumentException(
                    "type must be ASCII with exactly 3 dot-separated segments matching [A-Za-z0-9_-]+ "
                            + "(e.g. 'curation.policy.updated' or 'service_e2e.User_123.created'), got: " + type);
        }
    }

    /**
     * Parsing is only a check. A value with whole seconds only, or with a "+00:00" offset instead
     * of 'Z', fails the fixed pattern.
     */
    private static String validateTime(String time) {
        try {
            RFC3339_MS_UTC.parse(time);
            return time;
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(
                    "time must be RFC 3339 with ms precision and 'Z' suffix (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'), got: " + time, e);
        }
    }
}
