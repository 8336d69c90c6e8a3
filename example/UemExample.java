/*
 * Runs one event through the whole encode and decode path. It builds an Event from a record using
 * a shared ObjectMapper, encodes it into a Message for a tenant, prints the message parts, and
 * decodes the payload back into the record type. It then decodes a two-message batch whose second
 * message has an empty payload, so the batch reports one success and one failure instead of
 * throwing.
 */
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.jalrenor.eventing.facade.Message;
import org.jalrenor.eventing.facade.MessageBatch;
import org.jalrenor.eventing.uem.DecodeResult;
import org.jalrenor.eventing.uem.Event;
import org.jalrenor.eventing.uem.EventDecoder;
import org.jalrenor.eventing.uem.UemEncoder;

/** Builds, encodes and decodes one Unified Event Model event, then decodes a batch with one bad message. */
public class UemExample {

    record UserData(String userId, String name) {
    }

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // dataMapper comes before data, because calling data while no mapper is set throws
        // IllegalStateException at that call.
        Event event = Event.builder()
                .dataMapper(mapper)
                .source("service_e2e")
                .type("service_e2e.User.created")
                .subject("User_123")
                .dataSchema("https://schemas.example/user.json")
                .data(new UserData("User_123", "Alice"))
                .eventHeader("origin", "example")
                .transportHeader("_partition-extension", "p1")
                .build();

        Message msg = UemEncoder.encodeToMessage(event, "tenant-a");
        System.out.println("key:       " + msg.getKey());
        System.out.println("timestamp: " + msg.getTimestamp());
        System.out.println("headers:   " + msg.getHeaders());
        System.out.println("payload:   " + new String(msg.getPayload()));

        EventDecoder decoder = new EventDecoder(mapper);
        System.out.println("decoded:   " + decoder.decodeMessage(msg).getDataAs(UserData.class));

        // The good message's headers are reused, so only the empty payload makes this message fail
        // to decode.
        Message empty = Message.builder().payload(new byte[0]).headers(msg.getHeaders()).build();
        for (DecodeResult result : decoder.decodeBatch(new MessageBatch(List.of(msg, empty)))) {
            System.out.println("batch:     " + (result.isSuccess()
                    ? "success, id " + result.getEvent().getId()
                    : "failure, " + result.getFailure().getMessage()));
        }
    }
}
