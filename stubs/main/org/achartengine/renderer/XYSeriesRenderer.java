// Stand-in for the AChartEngine chart library's XYSeriesRenderer: how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * The colour of one series' bars, and whether each bar shows its value above it.
 */
public class XYSeriesRenderer {

    private int color = Color.BLUE;
    private boolean displayChartValues;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }
}
