// Stand-in for the Conviva SDK (com.conviva): the platform layer.
package com.conviva.api.system;

public interface SystemInterface {
    boolean isInitialized();
}
