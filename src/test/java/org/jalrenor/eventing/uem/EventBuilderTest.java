/*
 * Tests Event.builder. A full build with explicit id, time, key, event headers and transport
 * headers is read back field by field. When id and time are left out, the builder supplies a UUID
 * and the current UTC time with milliseconds. Blank fields, a badly shaped type and a badly shaped
 * time are rejected. Exactly one data source must be given, and a mapper must be set before POJO
 * data.
 */
package org.jalrenor.eventing.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EventBuilderTest {

    record User(String id, String name) {
    }

    /**
     * The decoder and Event tests use this same mapper, so data built here converts back to User.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    /** A builder with every required field and a POJO as data, as a producer writes it. */
    static EventBuilder sampleBuilder() {
        return Event.builder()
                .dataMapper(MAPPER)
                .source("service_e2e")
                .type("service_e2e.User.created")
                .subject("User_123")
                .dataSchema("https://schemas.example/user.json")
                .data(new User("User_123", "Alice"));
    }

    @Test
    void buildsEventFromPojoWithHeadersKeyAndTransportHeaders() {
        Event event = sampleBuilder()
                .id("evt-1")
                .time("2024-05-01T10:15:30.123Z")
                .eventHeader("origin", "test")
                .key("partition-7")
                .transportHeader("_tenant-id", "t1")
                .build();

        // No builder call sets spec version or content type, yet they come back as 1.0 and
        // application/json, so the builder fills them in.
        assertEquals("1.0", event.getSpecVersion());
        assertEquals("evt-1", event.getId());
        assertEquals("service_e2e", event.getSource());
        assertEquals("service_e2e.User.created", event.getType());
        assertEquals("User_123", event.getSubject());
        assertEquals("2024-05-01T10:15:30.123Z", event.getTime());
        assertEquals("application/json", event.getDataContentType());
        assertEquals("https://schemas.example/user.json", event.getDataSchema());
        // rawData gives the data as a JSON tree, so the User record's name is read as a node.
        assertEquals("Alice", event.rawData().get("name").asText());
        assertEquals(Map.of("origin", "test"), event.getEventHeaders());
        assertEquals("partition-7", event.getKey());
        assertEquals(Map.of("_tenant-id", "t1"), event.getTransportHeaders());
    }

    @Test
    void defaultsIdAndTimeAndParsesRawBytes() {
        Event raw = Event.builder()
                .source("s").type("a.b.c").subject("x").dataSchema("schema")
                .rawData("{\"n\":1}".getBytes(StandardCharsets.UTF_8))
                .build();

        // Parsing the generated id is the assertion itself: a non-UUID id makes fromString throw.
        UUID.fromString(raw.getId());
        Instant time = EventBuilder.RFC3339_MS_UTC.parse(raw.getTime(), Instant::from);
        // Five seconds of slack covers the gap between building the event and reading the clock
        // here.
        assertTrue(Duration.between(time, Instant.now()).abs().getSeconds() < 5);
        assertEquals(1, raw.rawData().get("n").asInt());
        // When eventHeader is never called, the headers map is null rather than empty.
        assertNull(raw.getEventHeaders());
    }

    @Test
    void rejectsBlankFieldsBadTypeAndMalformedTime() {
        assertThrows(IllegalArgumentException.class, () -> sampleBuilder().subject(" ").build());
        assertThrows(IllegalArgumentException.class, () -> sampleBuilder().dataSchema(null).build());
        // A type needs three dot-separated segments with no spaces: two segments, four segments
        // and a space inside a segment all fail.
        assertThrows(IllegalArgumentException.class, () -> sampleBuilder().type("service.created").build());
        assertThrows(IllegalArgumentException.class, () -> sampleBuilder().type("a.b.c.d").build());
        assertThrows(IllegalArgumentException.class, () -> sampleBuilder().type("a.b c.d").build());
        // A time needs milliseconds and a Z offset. Whole seconds fail, and a +01:00 offset fails
        // even with milliseconds.
        assertThrows(IllegalArgumentException.class, () -> sampleBuilder().time("2024-05-01T10:15:30Z").build());
        assertThrows(IllegalArgumentException.class, () -> sampleBuilder().time("2024-05-01T10:15:30.123+01:00").build());
    }

    @Test
    void enforcesExactlyOneDataSource() {
        // Calling data before dataMapper throws at the data call, not at build.
        assertThrows(IllegalStateException.class, () -> Event.builder().data(new User("u", "n")));
        // Setting a second data source throws at once, whichever of data and rawData comes first.
        assertThrows(IllegalStateException.class, () -> sampleBuilder().rawData(new byte[] {'1'}));
        assertThrows(IllegalStateException.class,
                () -> Event.builder().rawData(MAPPER.createObjectNode()).dataMapper(MAPPER).data("x"));
        // Building with no data, or with empty raw bytes, throws IllegalStateException rather than
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class,
                () -> Event.builder().source("s").type("a.b.c").subject("x").dataSchema("d").build());
        assertThrows(IllegalStateException.class,
                () -> Event.builder().source("s").type("a.b.c").subject("x").dataSchema("d").rawData(new byte[0]).build());
    }
}
