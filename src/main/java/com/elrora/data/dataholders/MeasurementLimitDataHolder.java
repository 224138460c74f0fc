/*
 * Binds a pair of limits to a limit state, measurement type and unit, all fixed at construction.
 * An inherited limit counts as absent while it still equals its -1 default.
 */
package com.elrora.data.dataholders;

import com.elrora.data.DataUtils;
import com.elrora.data.LimitState;
import com.elrora.data.MeasurementType;
import com.elrora.data.Units;

public class MeasurementLimitDataHolder extends LimitsDataHolder {
    //Fields
    private final LimitState limitState;
    private final MeasurementType measurementType;
    private final Units unit;

    //Creates a datatholder for that specific limit state, measurement type and unit of measurement
    public MeasurementLimitDataHolder(final LimitState limitState,
                                      final MeasurementType measurementType,
                                      final Units unit) {
        this.limitState = limitState;
        this.measurementType = measurementType;
        this.unit = unit;
    }

    //Methods
    public final LimitState getLimitState() {
        return this.limitState;
    }

    public final Units getUnit() {
        return this.unit;
    }

    public final MeasurementType getMeasurementType() {
        return this.measurementType;
    }

    public boolean upperLimitExists() {
        // Compares with doubleEquals rather than ==, so a limit counts as missing whenever it
        // matches -1 under that helper's test; lowerLimitExists works the same way.
        return !DataUtils.doubleEquals(this.upperLimit, -1);
    }

    public boolean lowerLimitExists() {
        return !DataUtils.doubleEquals(this.lowerLimit, -1);
    }
}
