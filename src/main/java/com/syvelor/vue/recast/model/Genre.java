/*
 * Gson model of a genre entry; Gson fills the package-private fields by reflection.
 */
package com.syvelor.vue.recast.model;

public class Genre {
    String genre_id;
    String genre;
}
