/*
 * The parsed response body, which yields the success model and, given its class, the error model.
 */
package com.draratro.sie.http.model;

public abstract class ResponseModel<T, E> extends JsonModel {

    public abstract T getModel();

    public abstract E getErrorModel(Class<E> errorModelClass);

}
