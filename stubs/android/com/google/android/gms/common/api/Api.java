package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api: names the framework system service an API works through.
 */
public class Api {
    final String serviceName;

    public Api(String serviceName) {
        this.serviceName = serviceName;
    }
}
