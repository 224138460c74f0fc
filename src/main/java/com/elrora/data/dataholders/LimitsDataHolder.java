/*
 * Holds a lower and an upper limit, each starting at -1.
 */
package com.elrora.data.dataholders;

public class LimitsDataHolder {
    //Fields
    public double lowerLimit = -1;
    public double upperLimit = -1;
}
