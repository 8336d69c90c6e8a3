// Stand-in for the eventing-facade library's Message: only the members this project calls.
package org.jalrenor.eventing.facade;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * Transport-neutral message handed to and received from an eventing-facade backend. Immutable.
 */
@Getter
@Builder
public final class Message {

    private final byte[] payload;
    private final int payloadVersion;
    private final String key;
    private final Instant timestamp;
    private final Map<String, String> headers;
    private final String tenantId;
}
