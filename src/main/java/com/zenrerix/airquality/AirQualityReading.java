/*
 * Holds one reading value together with a flag marking its validity.
 */
package com.zenrerix.airquality;

class AirQualityReading{
    public Double value;
    public boolean valid;

    AirQualityReading(Double value, boolean valid){
        this.value = value;
        this.valid = valid;
    }
}
