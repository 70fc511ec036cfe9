package com.zenrerix.airquality;

/**
 * Mutable holder of one widget's settings; nothing is checked or clamped here.
 */
class WidgetSettings{
    public String label;
    public String locationId;
    public int width;
    public String url;
    public int height;

    public int refreshMinutes;
    public int alpha;
    public boolean showIndex;
    public boolean showTime;
    public boolean darkTheme;
    public boolean compact;
    public boolean enabled;

    /**
     * Arguments are positional and differ from the field order: label comes before URL, width
     * before height. Swapping two adjacent strings or ints still compiles.
     */
    public WidgetSettings(String locationId,
                          String widgetLabel,
                          String widgetLabelUrl,
                          int widgetWidth,
                          int widgetHeight,
                          int widgetMinutesRefresh,
                          int backgroundAlpha,
                          boolean showIndex,
                          boolean showTime,
                          boolean useDarkTheme,
                          boolean isCompact,
                          boolean isEnabled){
        this.locationId = locationId;
        this.width = widgetWidth;
        this.label = widgetLabel;
        this.url = widgetLabelUrl;
        this.height = widgetHeight;

        this.refreshMinutes = widgetMinutesRefresh;
        this.alpha = backgroundAlpha;
        this.showIndex = showIndex;
        this.showTime = showTime;
        this.darkTheme = useDarkTheme;
        this.compact = isCompact;
        this.enabled = isEnabled;
    }
}
