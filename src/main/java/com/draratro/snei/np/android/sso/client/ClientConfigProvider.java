/*
 * Static front for the process-wide client configuration; it stores nothing itself, only reading
 * and writing the value that SessionHolder keeps.
 */
package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.client.internal.session.SessionHolder;

/**
 * The process-wide client configuration.
 */
public final class ClientConfigProvider {

    private ClientConfigProvider() {
    }

    public static ClientConfig getAttributre() {
        return SessionHolder.getClient();
    }

    public static void setAttribute(ClientConfig config) {
        SessionHolder.setClient(config);
    }
}
