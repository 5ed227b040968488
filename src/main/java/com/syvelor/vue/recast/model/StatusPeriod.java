/*
 * Empty type that declares no fields or methods.
 */
package com.syvelor.vue.recast.model;

public class StatusPeriod {
}
