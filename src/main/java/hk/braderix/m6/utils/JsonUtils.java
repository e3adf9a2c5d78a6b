/*
 * Builds the Jackson ObjectMapper used for JSON. Each call returns a new mapper with the same two
 * settings.
 */
package hk.braderix.m6.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class JsonUtils {

    /**
     * Replies carry more fields than the Layout classes hold, so unknown fields are skipped. Null
     * fields of a form are left out when writing.
     */
    public static ObjectMapper getMapper() {
        // A fresh mapper per call shares no configuration with other callers.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }

}
