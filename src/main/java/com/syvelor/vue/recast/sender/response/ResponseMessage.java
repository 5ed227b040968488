package com.syvelor.vue.recast.sender.response;

/**
 * This class defines mapping of the top level elements of a ResponseMessage from the SEC Player
 * between the JSON & Java class representations.
 */
public class ResponseMessage {

    /**
     * The type of the message this response relates to.
     */
    public String respondToMsgType;

    /**
     * Defines whether or not the response handled by this message has successfully been processed
     * or if it is sent as an error response.
     */
    public boolean responseStatus;

    /**
     * The string success / error code from the SEC Player relating to the status of this message.
     */
    public String code;

    /**
     * A string message from the SEC Player relating to the response or error response for the associated message.
     */
    public String msg;

    /**
     * The raw response string received from the receiver.
     */
    public String receiverResponse;

}
