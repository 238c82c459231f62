package com.oracle.iot.connectedworker;

/**
 * Constant values used in <code>AndroidManifest.xml</code>.
 */
public final class Manifest {

    /**
     * Permissions defined in <code>AndroidManifest.xml</code>.
     */
    public static final class permission {

        /**
         * Permission string for gaining access to client service.
         */
        public static final String USE_SERVICE = "com.oracle.iot.cwservice.USE_SERVICE";
    }
}
