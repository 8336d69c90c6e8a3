package org.jalrenor.eventing.uem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The Unified Event Model record exchanged via the eventing-facade transport.
 *
 * <p>JSON is the wire format. The envelope follows the CloudEvents 1.0 specification (lowercase compound
 * fields like {@code specversion}, {@code datacontenttype}, {@code dataschema}). The {@code data} subtree
 * is an opaque {@link JsonNode}; producers and consumers control its shape directly.
 *
 * <p>{@code data} must always be set on a record that has passed through the builder or decoder. Use
 * {@link #setRawData(JsonNode)} to inject the data subtree directly, pass pre-serialized bytes via
 * {@link #setRawData(byte[])}, or use an {@link EventBuilder} to construct an {@code Event}. Use
 * {@link #getData()} or {@link #rawData()} to read the tree back.
 */
@Getter
@Setter(AccessLevel.PACKAGE)
public class Event {

    /**
     * The wire names use the CloudEvents lowercase spelling, and the transport headers are these
     * names with a "ce-" prefix. Renaming one means changing UemEncoder and EventDecoder to match.
     */
    @JsonProperty("specversion")
    private String specVersion;

    @JsonProperty("id")
    private String id;

    @JsonProperty("source")
    private String source;

    @JsonProperty("type")
    private String type;

    @JsonProperty("subject")
    private String subject;

    @JsonProperty("time")
    private String time;

    @JsonProperty("datacontenttype")
    private String dataContentType;

    @JsonProperty("dataschema")
    private String dataSchema;

    /** CloudEvents {@code eh-*} extension: application-level typed headers as JSON object on the wire. */
    @JsonProperty("eventheaders")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<String, String> eventHeaders;

    /** Opaque JSON data subtree, assigned by producer; {@code null} until constructed by the builder or decoder. */
    @JsonProperty("data")
    private JsonNode data;

    /** Jackson mapper used to deserialize {@code data} on read. */
    @JsonIgnore
    private ObjectMapper dataMapper;

    /**
     * Key for Kafka partitioning and message ordering. When {@code null} or blank, encoders fall back to
     * {@code subject}.
     */
    @JsonIgnore
    private String key;

    /** Transport-level headers (Kafka / intake). The encoder copies them into the outgoing message headers. */
    @JsonIgnore
    private Map<String, String> transportHeaders;

    /**
     * Create a new {@link EventBuilder} for constructing a single {@code Event} fluently.
     *
     * <pre>{@code
     * Event event = Event.builder()
     *     .dataMapper(mapper)
     *     .source("service_e2e")
     *     .type("service_e2e.User.created")
     *     .subject("User_123")
     *     .dataSchema(schemaUrl)
     *     .data(new UserData("User_123", "Alice"))
     *     .build();
     * }</pre>
     *
     * @return a new {@link EventBuilder}
     */
    public static EventBuilder builder() {
        // The EventBuilder constructor is package-private, so outside the package this is the only
        // way to get a builder.
        return new EventBuilder();
    }

    /**
     * Set {@code data} directly to a pre-serialized {@link JsonNode} tree.
     *
     * @param preSerialized non-{@code null} JSON tree
     * @throws IllegalArgumentException when {@code preSerialized} is {@code null}
     */
    @JsonIgnore
    public void setRawData(JsonNode preSerialized) {
        // Null is rejected so that data stays non-null once it has been set.
        if (preSerialized == null) {
            throw new IllegalArgumentException("preSerialized must not be null");
        }
        this.data = preSerialized;
    }

    /**
     * Parse {@code jsonBytes} into a {@link JsonNode} and assign it to {@code data} of this record.
     *
     * @param jsonBytes non-{@code null} non-empty JSON bytes
     * @throws IllegalArgumentException when {@code jsonBytes} is {@code null} or empty
     * @throws IOException              if the bytes are not valid JSON
     */
    @JsonIgnore
    public void setRawData(byte[] jsonBytes) throws IOException {
        if (jsonBytes == null || jsonBytes.length == 0) {
            throw new IllegalArgumentException("jsonBytes must not be null or empty");
        }
        // The bytes are parsed with the shared envelope mapper, not with dataMapper. dataMapper is
        // used only when reading data back through getDataAs.
        this.data = EnvelopeMappers.shared().readTree(jsonBytes);
    }

    /**
     * Deserialize the {@code data} subtree to a typed instance using the configured mapper.
     *
     * @param type target class
     * @param <T>  type parameter
     * @return a POJO
     * @throws IllegalStateException if no mapper is configured on this instance
     */
    public <T> T getDataAs(Class<T> type) {
        requireDataMapper();
        try {
            // Jackson's checked processing exception is rethrown as an unchecked
            // IllegalArgumentException, so callers do not have to declare it.
            return dataMapper.treeToValue(data, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to convert data to " + type.getName(), e);
        }
    }

    /**
     * Convert the {@code data} subtree to a typed target via Jackson's {@link TypeReference}. Use for
     * generic containers (e.g. {@code List<X>}).
     *
     * @param typeRef type descriptor
     * @param <T>     type parameter
     * @return a converted value
     * @throws IllegalStateException if no mapper is configured on this instance
     */
    public <T> T getDataAs(TypeReference<T> typeRef) {
        requireDataMapper();
        // convertValue already reports failures as IllegalArgumentException, so this overload does
        // no wrapping of its own.
        return dataMapper.convertValue(data, typeRef);
    }

    /** Returns the underlying JSON tree for {@code data}, or {@code null} if it was never set. */
    public JsonNode rawData() {
        return data;
    }

    /**
     * Guards both getDataAs overloads. An instance not produced by EventBuilder or EventDecoder
     * has no mapper, because this field is excluded from JSON.
     */
    private void requireDataMapper() {
        if (dataMapper == null) {
            throw new IllegalStateException(
                    "dataMapper is not configured on this Event. Obtain Event instances via"
                            + " EventBuilder or EventDecoder, or wire a mapper before calling getDataAs(...).");
        }
    }
}
