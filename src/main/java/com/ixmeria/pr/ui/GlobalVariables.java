/*
 * Holds one stream address in a static field, shared process-wide by every caller of the setter
 * and getter.
 */
package com.ixmeria.pr.ui;

import android.app.Application;

public class GlobalVariables extends Application {
    private static String RADIO_STATION;

    public static String getRadio()
    {
        return RADIO_STATION;
    }

    public static void setRadio(String direccion)
    {
        RADIO_STATION=direccion;
    }
}
