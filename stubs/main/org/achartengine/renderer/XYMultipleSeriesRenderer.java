// Stand-in for the AChartEngine chart library's XYMultipleSeriesRenderer: the layout, colours and
// labels of one chart, with a renderer per series.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * How a whole chart is drawn: axis ranges, colours, labels and the series renderers.
 * The chart never zooms, pans or shows a legend, and lays its bars out horizontally only.
 */
public class XYMultipleSeriesRenderer {

    /**
     * HORIZONTAL puts the x axis along the bottom with the bars standing up from it.
     */
    public enum Orientation {
        HORIZONTAL
    }

    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    private final SortedMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    private double xAxisMin;
    private double xAxisMax;
    private double yAxisMin;
    private double yAxisMax;
    private int axesColor = Color.GRAY;
    private int labelsColor = Color.DKGRAY;
    private int backgroundColor = Color.WHITE;
    private int marginsColor = Color.WHITE;
    private int yLabels = 5;
    private double barSpacing;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void setOrientation(Orientation orientation) {
    }

    public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
    }

    public void setShowLegend(boolean show) {
    }

    /** Titles are not drawn: the app sets none. */
    public void setChartTitle(String title) {
    }

    public void setXTitle(String title) {
    }

    public void setYTitle(String title) {
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    /**
     * The colour inside the axes.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * The colour around the axes, where the labels are.
     */
    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    /**
     * The x axis carries only the text labels added with addXTextLabel, so the number of numeric
     * x labels asked for here has no effect.
     */
    public void setXLabels(int count) {
    }

    /**
     * About how many values the y axis labels; 0 labels none.
     */
    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    /**
     * Puts a label under x on the x axis. A "\n" in the text starts a second line.
     */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public SortedMap<Double, String> getXTextLabels() {
        return Collections.unmodifiableSortedMap(xTextLabels);
    }

    /**
     * The gap between the bars at neighbouring x values, as a share of a bar's width: 0.5 makes
     * each bar two thirds of an x unit wide.
     */
    public double getBarSpacing() {
        return barSpacing;
    }

    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }
}
