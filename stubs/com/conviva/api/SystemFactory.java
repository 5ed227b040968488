// Stand-in for the Conviva SDK (com.conviva): system factory.
package com.conviva.api;

import com.conviva.api.system.SystemInterface;

public class SystemFactory {
    public SystemFactory(SystemInterface systemInterface, SystemSettings settings) {
    }
}
