package org.evmenix.lipstick;

/**
 * The cellular state handed to the native side, which reads the fields directly. Fields stay null
 * (or 0) until the first callback that sets them.
 */
class CellularInfo
{
    public String operator;
    public String operatorShort;
    public String registration;
    public String technology;
    public int signalLevel;
}
