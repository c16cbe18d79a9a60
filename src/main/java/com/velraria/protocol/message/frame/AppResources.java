/*
 * Holds a single fixed integer resource id, app_name, inside the nested StringIds class.
 */
package com.velraria.protocol.message.frame;

public final class AppResources {
    public static final class StringIds {
        public static final int app_name = 2131558437;
    }
}
