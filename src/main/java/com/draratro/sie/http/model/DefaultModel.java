package com.draratro.sie.http.model;

/**
 * a JsonModel implementation that declares no fields of its own.
 */
public class DefaultModel extends JsonModel {
}
