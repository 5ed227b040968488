package com.syvelor.vue.recast.sender.response;

/**
 * This class defines mapping of the top level elements of a `property_response` or `property_response_value` message from the SEC Player
 * between the JSON & Java class representations.  These messages carry the value of an SEC Player property.
 */
public class PropertyResponseMessage<T>  {

    /**
     * The value of the property, converted into the Java type `T`.
     */
    public T value;

    /**
     * The string id of the SEC Player property relating to this message.
     */
    public String propertyName;

}
