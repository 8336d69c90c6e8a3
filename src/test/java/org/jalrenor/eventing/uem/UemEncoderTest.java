/*
 * Tests UemEncoder.encodeToMessage. The payload is the event data as JSON, the key and timestamp
 * come from the event, and the tenant comes from the argument. The headers combine the transport
 * headers, ce- fields, eh- event headers and a schema version. With a blank key and no tenant, the
 * subject becomes the key and the tenant is null.
 */
package org.jalrenor.eventing.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalrenor.eventing.facade.Message;
import org.junit.jupiter.api.Test;

class UemEncoderTest {

    @Test
    void encodesEventToMessageForTenant() throws Exception {
        Event event = EventBuilderTest.sampleBuilder()
                .id("evt-1")
                .time("2024-05-01T10:15:30.123Z")
                .eventHeader("origin", "test")
                .key("partition-7")
                .transportHeader("_partition-extension", "p1")
                .build();

        Message msg = UemEncoder.encodeToMessage(event, "tenant-a");

        assertEquals(event.getData(), EventBuilderTest.MAPPER.readTree(msg.getPayload()));
        assertEquals("partition-7", msg.getKey());
        // The message timestamp is the event's time string parsed as an Instant.
        assertEquals(Instant.parse("2024-05-01T10:15:30.123Z"), msg.getTimestamp());
        assertEquals("tenant-a", msg.getTenantId());
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("_partition-extension", "p1");
        expected.put("ce-specversion", "1.0");
        expected.put("ce-id", "evt-1");
        expected.put("ce-source", "service_e2e");
        expected.put("ce-type", "service_e2e.User.created");
        expected.put("ce-subject", "User_123");
        expected.put("ce-datacontenttype", "application/json");
        expected.put("ce-dataschema", "https://schemas.example/user.json");
        expected.put("eh-origin", "test");
        // The encoder adds x-schema-version itself, since no builder call sets it.
        expected.put("x-schema-version", "2");
        assertEquals(expected, msg.getHeaders());
    }

    @Test
    void keyFallsBackToSubjectAndTenantDefaultsToNull() {
        // A blank key counts as absent, so the key falls back to the subject, User_123.
        Message msg = UemEncoder.encodeToMessage(EventBuilderTest.sampleBuilder().key(" ").build());
        assertEquals("User_123", msg.getKey());
        assertNull(msg.getTenantId());
        assertNull(msg.getHeaders().get("eh-origin"));
    }
}
