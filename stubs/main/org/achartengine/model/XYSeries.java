// Stand-in for the AChartEngine chart library's XYSeries: a list of (x, y) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of (x, y) points, kept in the order they were added.
 */
public class XYSeries {

    private final List<double[]> points = new ArrayList<double[]>();

    /**
     * The title names the series in a legend. This stand-in draws no legend, so it is not kept.
     */
    public XYSeries(String title) {
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
