/*
 * Serializable message that carries named properties; the reserved keys name tags, keys and a
 * payload class name for transport.
 */
package com.dornenex.astrotrain.client;

import java.io.Serializable;

public interface ATMessage extends Serializable {

    public static final String TAGS_KEY = "__tags__";
    public static final String MSG_KEYS = "__keys__";
    public static final String MSG_CLASSNAME_KEYS = "__className__";

    public boolean setProperty(final String name, final Object value);

    public Object getProperty(final String name);
}
