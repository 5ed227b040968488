/*
 * Builds a fixed table of AuthEnvironment objects once, when the class is first loaded, and serves
 * them by name through getEnvironment. The plain environments share one scope that can be
 * overridden from stored preferences and carry a scopeUpgrade. The ":commerce" entries instead add
 * commerceUri, deviceProfile "tv" and a fixed, wider scope. Several keys are aliases for the same
 * object, and a final pass sets ui and smcid on every entry so that extras and getCreateAccountUrl
 * can use them.
 */
package com.syvelor.vue.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvelor.vue.VueApp;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentRegistry implements AuthManager.EnvironmentProvider {

    /**
     * Static, so every EnvironmentRegistry instance reads the same objects: seven are built and
     * stored under eleven keys. A change made to an entry through one key is seen through its
     * aliases too.
     */
    private static final Map<String, AuthEnvironment> mEnvironments = new HashMap<>();
    static {
        String scope = "psn:s2s,oauth:delete_token,kamaji:megaphone,kamaji:vue_metadata_services";

        // Runs during class loading, so VueApp.getContext must already return a usable context the
        // first time this class is touched.
        SharedPreferences prefs = VueApp.getContext().getSharedPreferences("OAuth", Context.MODE_PRIVATE);
        // A "scope" value saved in the "OAuth" preferences replaces the default for the four plain
        // environments only, since the commerce entries pass their own literal. With nothing
        // saved, every plain entry gets the default string from the line above.
        scope = prefs.getString("scope", scope);

        // The baseUri, redirectUri, commerceUri and credentials arguments are encrypted; each
        // setter decrypts them, and a value that fails to decrypt leaves that field null.
        mEnvironments.put("test:Dev", new AuthEnvironment()
                .npEnvironment("e1-np")
                .baseUri("ikjlJNIPtUNX1H5BHZzKOiP86N70+B/KccqdEEFgCLDmEodkLBd6MK08frd2An0FVLpOqXiIBV81mTCWt77bBA==")
                .redirectUri("qnhB31IQxIO7rcjZUEwy0jFcgqzdnE8qjK12qu7Rbu5ghb4zkSYCQ6q9gOEXti8EuQk/fmT8FCVRX69rWEt0Hg==")
                .credentials("g9xOyz2mauczW0fIY0UQNiS95hVJ3HncDWuiKJLzeM3M7wgwOgnVr+MnRcPoY3ZLEAbU/orV+7eoS4wf7jptkkaj3fORRQBHFQw+KLmpK9i=")
                .scope(scope)
                .scopeUpgrade("psn:s2s,oauth:delete_token,kamaji:megaphone,kamaji:vue_metadata_services,versa:user_preview_order")
        );
        mEnvironments.put("development", new AuthEnvironment()
                .npEnvironment("np")
                .baseUri("ikjlJNIPtUNX1H5BHZzKOrG6HmGHRRwXMhYct5SR0Rfv2DzUNhlKRdq0m4iGfaEX")
                .redirectUri("qnhB31IQxIO7rcjZUEwy0jFcgqzdnE8qjK12qu7Rbu4lmu53w3hL7ulymp2zvdFXsMeMhVa/dnpGfi57dPTIfA==")
                .credentials("g9xOyr4cjvzbV3eBB1UHRfI70nTG7JipZRswVOChxQ6I8swpSbjSf+OeDeNqZ1EMHc4zeM0aIXdfF/0D17Pllda7msGHHGhU4leYcuCAxtF=")
                .scope(scope)
                .scopeUpgrade("psn:s2s,oauth:delete_token,kamaji:megaphone,kamaji:vue_metadata_services,versa:user_preview_order")
        );
        mEnvironments.put("test:Staging", new AuthEnvironment()
                .npEnvironment("sp-int")
                .baseUri("ikjlJNIPtUNX1H5BHZzKOir0i00WIN7ql4/CYmPZCwq2u5oprn3E3NzmrmLmymjmx9jKh6ChD+62DFeJ61R10A==")
                .redirectUri("LyLgz0H0at1GDqVibJLoJCJ+DSsrEXG9jqaOOISEIefRMduY7Jk/jNFLHc+zGLOk+vobfsQwLxy7HQ5Lo1VWDg==")
                .credentials("g9xOyr4cjvzbV3eBB1UHRfI70nTG7JipZRswVOChxQ6I8swpSbjSf+OeDeNqZ1EMHc4zeM0aIXdfF/0D17Pllda7msGHHGhU4leYcuCAxtF=")
                .scope(scope)
                .scopeUpgrade("psn:s2s,oauth:delete_token,kamaji:megaphone,kamaji:vue_metadata_services,versa:user_preview_order")
        );
        mEnvironments.put("production", new AuthEnvironment()
                .npEnvironment("np")
                .baseUri("ikjlJNIPtUNX1H5BHZzKOrG6HmGHRRwXMhYct5SR0Rfv2DzUNhlKRdq0m4iGfaEX")
                .redirectUri("KI1N9556Zyw5r/XvFJNFuyeFzNfsXnSmyekWcPs778FBj4Cqao7uPux1LjcJ6qaMHCBUjGZBRiAiaMkKVq90Xg==")
                .credentials("g9xOyr4cjvzbV3eBB1UHRfI70nTG7JipZRswVOChxQ6I8swpSbjSf+OeDeNqZ1EMHc4zeM0aIXdfF/0D17Pllda7msGHHGhU4leYcuCAxtF=")
                .scope(scope)
                .scopeUpgrade("psn:s2s,oauth:delete_token,kamaji:megaphone,kamaji:vue_metadata_services,versa:user_preview_order")
        );

        // Commerce entries set no scopeUpgrade, so it stays null for them. Their scope string ends
        // with a comma, which is kept as written.
        mEnvironments.put("test:Dev:commerce", new AuthEnvironment()
                .npEnvironment("e1-np")
                .baseUri("ikjlJNIPtUNX1H5BHZzKOiP86N70+B/KccqdEEFgCLDmEodkLBd6MK08frd2An0FVLpOqXiIBV81mTCWt77bBA==")
                .commerceUri("bJpIaW2e6FsgobkEEDmqMbG6HmGHRRwXMhYct5SR0RfesiKFIHdRbCNVvpEbFbYiLJOWwfh6ELzEQIWHjVMqXN051w9lG/200ThsWF57KMQ=")
                .deviceProfile("tv")
                .redirectUri("qnhB31IQxIO7rcjZUEwy0jFcgqzdnE8qjK12qu7Rbu5ghb4zkSYCQ6q9gOEXti8EuQk/fmT8FCVRX69rWEt0Hg==")
                .credentials("H8KoGvHm7z2nBVbQ/c7xMqGLMab0b+Ioz43M2dwgauu62sxqr4gekG4g2eFRZ3v2ZjLXfyLBcIcZ5dgxfZ8AOt5kTRXmmA4h4laOVAounOu=")
                .scope("kamaji:megaphone,versa:user_update_subscriptions,kamaji:valkyrie_vue,wallets:instrument.get,wallets:instrument.create,wallets:instrument.delete,wallets:transaction.create,wallets:voucher.get,user:account.get,versa:user_get_account,versa:tv_get_dmas,kamaji:get_account_hash,versa:user_preview_order,versa:user_get_dma,versa:user_update_dma,")
        );
        mEnvironments.put("development:commerce", new AuthEnvironment()
                .npEnvironment("np")
                .baseUri("ikjlJNIPtUNX1H5BHZzKOrG6HmGHRRwXMhYct5SR0Rfv2DzUNhlKRdq0m4iGfaEX")
                .commerceUri("4/0NFRVBXrM+vGj6x5je6JRr6sxWq/nvzRDli07mEXdy27Y5WCokafrVJhXBr2mcqn/L4Wb8Rm+njhl3qwNx+w==")
                .deviceProfile("tv")
                .redirectUri("qnhB31IQxIO7rcjZUEwy0jFcgqzdnE8qjK12qu7Rbu4lmu53w3hL7ulymp2zvdFXsMeMhVa/dnpGfi57dPTIfA==")
                .credentials("H8KoGbKt9q8tEDdC/e0cRoQLBon7v+Mqf62D8hqxokn89jslq6zxjQ7s4zFVP4y0rpYZPZNIIjRf2FMCKzRpY1R1dizJLHYngLsq3hZK/NS=")
                .scope("kamaji:megaphone,versa:user_update_subscriptions,kamaji:valkyrie_vue,wallets:instrument.get,wallets:instrument.create,wallets:instrument.delete,wallets:transaction.create,wallets:voucher.get,user:account.get,versa:user_get_account,versa:tv_get_dmas,kamaji:get_account_hash,versa:user_preview_order,versa:user_get_dma,versa:user_update_dma,")
        );
        mEnvironments.put("production:commerce", new AuthEnvironment()
                .npEnvironment("np")
                .baseUri("ikjlJNIPtUNX1H5BHZzKOrG6HmGHRRwXMhYct5SR0Rfv2DzUNhlKRdq0m4iGfaEX")
                .commerceUri("4/0NFRVBXrM+vGj6x5je6JRr6sxWq/nvzRDli07mEXdy27Y5WCokafrVJhXBr2mcqn/L4Wb8Rm+njhl3qwNx+w==")
                .deviceProfile("tv")
                .redirectUri("KI1N9556Zyw5r/XvFJNFuyeFzNfsXnSmyekWcPs778FBj4Cqao7uPux1LjcJ6qaMHCBUjGZBRiAiaMkKVq90Xg==")
                .credentials("H8KoGbKt9q8tEDdC/e0cRoQLBon7v+Mqf62D8hqxokn89jslq6zxjQ7s4zFVP4y0rpYZPZNIIjRf2FMCKzRpY1R1dizJLHYngLsq3hZK/NS=")
                .scope("kamaji:megaphone,versa:user_update_subscriptions,kamaji:valkyrie_vue,wallets:instrument.get,wallets:instrument.create,wallets:instrument.delete,wallets:transaction.create,wallets:voucher.get,user:account.get,versa:user_get_account,versa:tv_get_dmas,kamaji:get_account_hash,versa:user_preview_order,versa:user_get_dma,versa:user_update_dma,")
        );

        // These store existing objects under extra names rather than copies, so for example "test"
        // and "development" are the same instance. They must come after the entries they point to,
        // because get on a missing key returns null and put would store that null.
        mEnvironments.put("test:commerce", mEnvironments.get("development:commerce"));
        mEnvironments.put("test:Prod:commerce", mEnvironments.get("production:commerce"));
        mEnvironments.put("test", mEnvironments.get("development"));
        mEnvironments.put("test:Prod", mEnvironments.get("production"));

        // values includes the aliases, so shared objects are visited more than once; setting the
        // same ui and smcid again changes nothing.
        for (AuthEnvironment auth : mEnvironments.values()) {
            auth.ui(AuthManager.Stage.DS);
            auth.smcid(AuthManager.Platform.TV);
        }
    }


    /**
     * The context is not used; all data comes from the static table.
     */
    public EnvironmentRegistry(Context ctx) {
    }

    @Override
    public AuthEnvironment getEnvironment(String key) {
        // Returns null for a key that is not in the table, such as a misspelt environment name.
        return mEnvironments.get(key);
    }
}
