/*
 * Tests the Event record itself. Data is read as a class or as a TypeReference, and replaced with
 * either a JSON tree or raw bytes. Null, empty, malformed and unconvertible data are rejected.
 * Events serialize to JSON with lowercase CloudEvents names, leave out the key, the mapper and the
 * transport headers, and read back into an Event.
 */
package org.jalrenor.eventing.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jalrenor.eventing.uem.EventBuilderTest.User;
import org.junit.jupiter.api.Test;

class EventTest {

    private static final ObjectMapper MAPPER = EventBuilderTest.MAPPER;

    @Test
    void readsAndReplacesData() throws Exception {
        Event event = EventBuilderTest.sampleBuilder().build();
        assertEquals(new User("User_123", "Alice"), event.getDataAs(User.class));
        // With a TypeReference, the same object data reads as a generic string map.
        assertEquals(Map.of("id", "User_123", "name", "Alice"),
                event.getDataAs(new TypeReference<Map<String, String>>() { }));

        JsonNode tree = MAPPER.readTree("[{\"id\":\"u1\",\"name\":\"Bob\"}]");
        event.setRawData(tree);
        // setRawData with a tree keeps that exact node, and here a JSON array replaces the earlier
        // object.
        assertSame(tree, event.rawData());
        assertEquals(List.of(new User("u1", "Bob")), event.getDataAs(new TypeReference<List<User>>() { }));

        event.setRawData("{\"id\":\"u2\",\"name\":\"Eve\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(new User("u2", "Eve"), event.getDataAs(User.class));
    }

    @Test
    void rejectsMissingOrBadRawDataAndUnconvertibleData() {
        Event event = EventBuilderTest.sampleBuilder().build();
        assertThrows(IllegalArgumentException.class, () -> event.setRawData((JsonNode) null));
        assertThrows(IllegalArgumentException.class, () -> event.setRawData(new byte[0]));
        // Malformed bytes throw IOException, while null or empty input throws
        // IllegalArgumentException. Converting a User object to Integer also ends in
        // IllegalArgumentException.
        assertThrows(java.io.IOException.class, () -> event.setRawData("{oops".getBytes(StandardCharsets.UTF_8)));
        assertThrows(IllegalArgumentException.class, () -> event.getDataAs(Integer.class));
    }

    @Test
    void writesCloudEventsJsonAndReadsItBack() throws Exception {
        Event event = EventBuilderTest.sampleBuilder().eventHeader("origin", "test").key("k").build();

        JsonNode json = MAPPER.readTree(MAPPER.writeValueAsString(event));
        assertEquals("1.0", json.get("specversion").asText());
        assertEquals("application/json", json.get("datacontenttype").asText());
        assertEquals("https://schemas.example/user.json", json.get("dataschema").asText());
        assertEquals("test", json.get("eventheaders").get("origin").asText());
        assertEquals("Alice", json.get("data").get("name").asText());
        // key, dataMapper and transportHeaders are left out of the JSON body.
        assertFalse(json.has("key") || json.has("dataMapper") || json.has("transportHeaders"));

        Event back = MAPPER.treeToValue(json, Event.class);
        assertEquals(event.getId(), back.getId());
        assertEquals(event.getType(), back.getType());
        assertEquals(event.getTime(), back.getTime());
        assertEquals(event.getEventHeaders(), back.getEventHeaders());
        assertEquals(event.getData(), back.getData());
        // A record read outside the builder or decoder carries no data mapper.
        assertThrows(IllegalStateException.class, () -> back.getDataAs(User.class));

        Event bare = EventBuilderTest.sampleBuilder().build();
        // An event built without eventHeader leaves eventheaders out of the JSON entirely rather
        // than writing null.
        assertFalse(MAPPER.readTree(MAPPER.writeValueAsString(bare)).has("eventheaders"));
    }
}
