/*
 * Process-wide singleton that wraps one ClientSession and exposes its client config and registry
 * through static methods, so every caller shares one session. The private constructor keeps
 * INSTANCE the only holder.
 */
package com.draratro.snei.np.android.sso.client.internal.session;

import com.draratro.snei.np.android.sso.client.ClientConfig;

public final class SessionHolder {
    public final static SessionHolder INSTANCE = new SessionHolder();

    public static ClientConfig getClient() {
        return INSTANCE.getSession().getClient();
    }

    public static void setClient(ClientConfig client) {
        INSTANCE.getSession().setClient(client);
    }

    public static SessionRegistry getRegistry() {
        return INSTANCE.getSession().getRegistry();
    }

    private final ClientSession session = new ClientSession();

    private SessionHolder() {
    }

    private ClientSession getSession() {
        return session;
    }
}
