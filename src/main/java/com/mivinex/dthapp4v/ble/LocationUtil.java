/*
 * Declares only a private log tag and an empty nested Listener interface.
 */
package com.mivinex.dthapp4v.ble;

public class LocationUtil {

    static private String TAG = "LocationUtil";

    public static interface Listener{
    }

}
