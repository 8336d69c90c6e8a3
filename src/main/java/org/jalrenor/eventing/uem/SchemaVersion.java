package org.jalrenor.eventing.uem;

/**
 * Constants only. UemEncoder stamps SCHEMA_VERSION_V2 under SCHEMA_VERSION_HEADER on every
 * message, and EventDecoder does not read it.
 */
public final class SchemaVersion {

    /** Header name carrying the UEM schema version. */
    public static final String SCHEMA_VERSION_HEADER = "x-schema-version";

    /**
     * v2 (Unified Event Model) schema version value. Producers using this library set {@code x-schema-version: 2};
     * they should not override it.
     */
    public static final String SCHEMA_VERSION_V2 = "2";

    private SchemaVersion() {}
}
