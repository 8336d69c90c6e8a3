// Stand-in for the eventing-facade library's MessageBatch: only the members this project calls.
package org.jalrenor.eventing.facade;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A batch of {@link Message}s received together from an eventing-facade backend.
 */
@Getter
@RequiredArgsConstructor
public final class MessageBatch {

    private final List<Message> messages;
}
