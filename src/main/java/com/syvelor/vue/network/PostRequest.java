/*
 * A postable request with the default POST method and form body.
 */
package com.syvelor.vue.network;

public class PostRequest<Result> extends PostableRequest<PostRequest<Result>, Result> {
}
