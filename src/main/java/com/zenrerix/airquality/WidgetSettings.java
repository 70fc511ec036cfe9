/*
 * Plain holder for one widget's display state: its label and location, the pollution level with
 * the named pollutant and its value, UV and pollen values, and flags for setup, tap refresh,
 * current location, validated measurement and index display. Every field is public and can be
 * changed after construction.
 */
package com.zenrerix.airquality;

class WidgetSettings{
    public String label;
    public String locationId;
    public int pollutionLevel;
    public String pollutantName;
    /**
     * The pollutant, UV and pollen values are ints, so no fractional part is kept here.
     */
    public int pollutantValue;

    public int uvValue;
    public int pollenValue;
    public boolean isSetUp;
    public boolean refreshOnTap;
    public boolean isCurrentLocation;
    public boolean measurementValidated;
    public boolean showIndex;

    /**
     * Arguments are positional and differ from the field order: label comes before the pollutant
     * name, the level before the value. Swapping two adjacent strings or ints still compiles.
     */
    public WidgetSettings(String locationId,
                          String widgetLabel,
                          String pollutantName,
                          int pollutionLevel,
                          int pollutantValue,
                          int uvValue,
                          int pollenValue,
                          boolean isSetUp,
                          boolean refreshOnTap,
                          boolean isCurrentLocation,
                          boolean measurementValidated,
                          boolean showIndex){
        // Each field is set from its argument with no checks, so null strings and any int values
        // are stored as given.
        this.locationId = locationId;
        this.pollutionLevel = pollutionLevel;
        this.label = widgetLabel;
        this.pollutantName = pollutantName;
        this.pollutantValue = pollutantValue;

        this.uvValue = uvValue;
        this.pollenValue = pollenValue;
        this.isSetUp = isSetUp;
        this.refreshOnTap = refreshOnTap;
        this.isCurrentLocation = isCurrentLocation;
        this.measurementValidated = measurementValidated;
        this.showIndex = showIndex;
    }
}
