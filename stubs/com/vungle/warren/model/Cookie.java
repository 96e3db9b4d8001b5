/*
 * Stand-in for the Vungle ad SDK's cookie model (an ad network, not rebuilt here): named values
 * kept under an id.
 */
package com.vungle.warren.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cookie {
    private final String id;
    private final Map<String, String> values = new LinkedHashMap<>();

    public Cookie(String id) {
        this.id = id;
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
