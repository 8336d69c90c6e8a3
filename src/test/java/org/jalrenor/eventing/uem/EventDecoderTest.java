/*
 * Tests EventDecoder on messages made from UemEncoder output. Good payload and headers decode back
 * into every event field and the original User. A null message, a missing timestamp, an empty or
 * non-JSON payload, or a missing ce-type header each throw DecodeException. A batch gives one
 * DecodeResult per message, in order, each holding its source message and either the event or the
 * failure.
 */
package org.jalrenor.eventing.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.uem.EventBuilderTest.User;
import org.junit.jupiter.api.Test;

class EventDecoderTest {

    /**
     * Uses the shared test mapper, which the decoded events then use for getDataAs.
     */
    private final EventDecoder decoder = new EventDecoder(EventBuilderTest.MAPPER);

    /**
     * Encodes the sample event with one event header and one transport header, and with no tenant.
     */
    private static Message encoded() {
        return UemEncoder.encodeToMessage(EventBuilderTest.sampleBuilder()
                .id("evt-1")
                .eventHeader("origin", "test")
                .transportHeader("_tenant-id", "t1")
                .build());
    }

    /**
     * Rebuilds a message from its parts, so each case can swap just the payload, the timestamp or
     * the headers.
     */
    private static Message message(byte[] payload, Instant timestamp, Map<String, String> headers) {
        return Message.builder().payload(payload).timestamp(timestamp).headers(headers).build();
    }

    @Test
    void decodesMessageToEvent() throws Exception {
        Message good = encoded();

        // The timestamp carries microseconds, and the event time comes back as 10:15:30.123Z. The
        // time is therefore taken from the message timestamp and cut to milliseconds.
        Event event = decoder.decodeMessage(
                message(good.getPayload(), Instant.parse("2024-05-01T10:15:30.123456Z"), good.getHeaders()));

        assertEquals("1.0", event.getSpecVersion());
        assertEquals("evt-1", event.getId());
        assertEquals("service_e2e", event.getSource());
        assertEquals("service_e2e.User.created", event.getType());
        assertEquals("User_123", event.getSubject());
        assertEquals("application/json", event.getDataContentType());
        assertEquals("https://schemas.example/user.json", event.getDataSchema());
        assertEquals("2024-05-01T10:15:30.123Z", event.getTime());
        assertEquals(Map.of("origin", "test"), event.getEventHeaders());
        assertEquals(new User("User_123", "Alice"), event.getDataAs(User.class));
    }

    @Test
    void rejectsUndecodableMessages() {
        Message good = encoded();
        byte[] payload = good.getPayload();
        // Works on a copy, so the good message's headers stay unchanged for the other cases.
        Map<String, String> noType = new HashMap<>(good.getHeaders());
        noType.remove("ce-type");

        assertThrows(DecodeException.class, () -> decoder.decodeMessage(null));
        // A null timestamp fails even when the payload and headers are valid.
        assertThrows(DecodeException.class, () -> decoder.decodeMessage(message(payload, null, good.getHeaders())));
        assertThrows(DecodeException.class,
                () -> decoder.decodeMessage(message(new byte[0], good.getTimestamp(), good.getHeaders())));
        assertThrows(DecodeException.class, () -> decoder.decodeMessage(
                message("not json".getBytes(StandardCharsets.UTF_8), good.getTimestamp(), good.getHeaders())));
        assertThrows(DecodeException.class, () -> decoder.decodeMessage(message(payload, good.getTimestamp(), noType)));
    }

    @Test
    void acceptsNonConformingTypeAndNoEventHeaders() throws Exception {
        Message good = encoded();
        Map<String, String> headers = new HashMap<>(good.getHeaders());
        // Decoding does not apply the builder's three-segment type rule. Removing the only eh-
        // header gives null event headers.
        headers.put("ce-type", "two.segments");
        headers.remove("eh-origin");

        Event event = decoder.decodeMessage(message(good.getPayload(), good.getTimestamp(), headers));

        assertEquals("two.segments", event.getType());
        assertNull(event.getEventHeaders());
    }

    @Test
    void decodesEachMessageOfBatch() {
        Message good = encoded();
        Message bad = message(new byte[0], good.getTimestamp(), good.getHeaders());

        List<DecodeResult> results = decoder.decodeBatch(new MessageBatch(List.of(good, bad)));

        assertEquals(2, results.size());
        assertTrue(results.get(0).isSuccess());
        // Each result keeps the exact message it came from, so a failure can be traced back to its
        // input.
        assertSame(good, results.get(0).getSource());
        assertEquals("evt-1", results.get(0).getEvent().getId());
        assertFalse(results.get(1).isSuccess());
        assertSame(bad, results.get(1).getSource());
        assertEquals("payload must not be null or empty", results.get(1).getFailure().getMessage());
        // A batch with a null message list yields an empty result list instead of throwing.
        assertTrue(decoder.decodeBatch(new MessageBatch(null)).isEmpty());
    }
}
