/*
 * Base for the client's message types, keeping string-keyed properties such as tags and keys in a
 * per-instance map that producers read when building broker messages.
 */
package com.dornenex.astrotrain.client.message;

import com.dornenex.astrotrain.client.ATMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息抽象类
 * 
 */
public abstract class AbstractMessage implements ATMessage {

    private static final long serialVersionUID = 5354880100929928942L;

    private Map<String, Object> props = new HashMap<String, Object>();

    @Override
    public boolean setProperty(String key, Object value) {
        // Returns true only when the key already held a non-null value that this call replaced; a
        // first put, or one replacing a null, returns false.
        return props.put(key, value) != null;
    }

    @Override
    public Object getProperty(String key) {
        return props.get(key);
    }
}
