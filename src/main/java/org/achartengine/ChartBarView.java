package org.achartengine;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/**
 * Builds the renderer and dataset of a bar chart for ChartFactory.getBarChartView.
 */
public class ChartBarView {

    public ChartBarView() {
    }

    /**
     * One series renderer per colour, in order.
     */
    public XYMultipleSeriesRenderer buildBarRenderer(int[] colors) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        for (int color : colors) {
            XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
            seriesRenderer.setColor(color);
            renderer.addSeriesRenderer(seriesRenderer);
        }
        return renderer;
    }

    public void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
                                 double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }

    /**
     * One series per title, taking the values at the same index. Value i stands at x = i + 1,
     * so the first bar is at 1.
     */
    public XYMultipleSeriesDataset buildBarDataset(String[] titles, List<double[]> values) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        for (int i = 0; i < titles.length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            double[] seriesValues = values.get(i);
            for (int k = 0; k < seriesValues.length; k++) {
                series.add(k + 1, seriesValues[k]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

}
