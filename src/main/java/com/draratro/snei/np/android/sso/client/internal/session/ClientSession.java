/*
 * Holds the current ClientConfig and a SessionRegistry. The config starts as a default instance
 * and setClient ignores null, so getClient never returns null.
 */
package com.draratro.snei.np.android.sso.client.internal.session;

import com.draratro.snei.np.android.sso.client.ClientConfig;

public class ClientSession {
    private ClientConfig client = new ClientConfig();
    private final SessionRegistry registry = new SessionRegistry();

    public SessionRegistry getRegistry() {
        return registry;
    }

    public void setClient(ClientConfig client) {
        if (client != null) {
            this.client = client;
        }
    }

    public ClientConfig getClient() {
        return client;
    }
}
