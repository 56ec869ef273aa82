package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Play services' LocationServices: the location API works through the framework
 * LocationManager.
 */
public class LocationServices {
    public static final Api API = new Api(Context.LOCATION_SERVICE);
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
