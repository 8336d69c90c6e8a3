package org.jalrenor.eventing.uem;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Package-private Jackson {@link ObjectMapper} used to (de)serialize JSON on the Unified Event Model path:
 * dates are not written as timestamps, unknown properties are ignored, {@code null} values are omitted and
 * java.time.* is supported via {@link JavaTimeModule}. One shared instance per library.
 *
 * <p>Callers inject their own mapper into {@link EventBuilder#dataMapper(ObjectMapper)} and {@link EventDecoder}
 * for the {@code data} subtree.
 */
final class EnvelopeMappers {

    /**
     * One instance is built at class load and shared by every caller. Use newMapper() for a
     * separately configured copy rather than reconfiguring this one.
     */
    private static final ObjectMapper SHARED = newMapper();

    private EnvelopeMappers() {
    }

    static ObjectMapper shared() {
        return SHARED;
    }

    /**
     * Returns a fresh instance on each call. NON_NULL inclusion drops null envelope fields from
     * the output instead of writing them as JSON null.
     */
    static ObjectMapper newMapper() {
        return JsonMapper.builder()
                .addModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .serializationInclusion(JsonInclude.Include.NON_NULL)
                .build();
    }
}
