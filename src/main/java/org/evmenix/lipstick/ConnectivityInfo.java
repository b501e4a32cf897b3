package org.evmenix.lipstick;

/**
 * The active network as the native side reads it: its type name in lower case, such as "wifi" or
 * "mobile", or "none" when there is no active network.
 */
class ConnectivityInfo
{
    public String type;
    public boolean connected;
}
