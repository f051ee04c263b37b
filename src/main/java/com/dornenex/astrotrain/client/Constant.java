/*
 * Config domain, properties file name, and the charset used to decode message bodies.
 */
package com.dornenex.astrotrain.client;

public class Constant {

    public static final String CONFIG_CENTER_DOMAIN = "astrotrain";

    public static final String PROPERTIES_FILE_NAME = "astrotrain.properties";

    /**
     * 默认字符编码。
     */
    public static final String DEFAULT_CHARSET = "UTF-8";

}
