/*
 * Base for promise steps that need an AuthEnvironment, kept in a protected field that subclasses
 * read when they execute.
 */
package com.syvelor.vue.auth.session;

import com.syvelor.vue.auth.AuthEnvironment;
import com.syvelor.vue.promise.AbstractPromise;

class EnvironmentExecutor<In, Out> extends AbstractPromise<In, Out> {

    protected AuthEnvironment environment;

    EnvironmentExecutor(AuthEnvironment environment) {
        this.environment = environment;
    }
}
