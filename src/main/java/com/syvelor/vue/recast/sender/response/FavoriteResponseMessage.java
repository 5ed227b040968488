package com.syvelor.vue.recast.sender.response;

/**
 * Maps a `favorite_response` message from the SEC Player into an object.  The message adds no
 * fields beyond those of ResponseMessage.
 */
public class FavoriteResponseMessage extends ResponseMessage  {


}
