// Stand-in for the AChartEngine chart library's ChartFactory: only the bar chart view that the
// app asks for.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds chart views.
 */
public class ChartFactory {

    private ChartFactory() {
    }

    /**
     * Returns a view that draws the dataset's series as bars, laid out by the renderer. DEFAULT,
     * the only type, puts the bars of several series side by side at each x.
     */
    public static View getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                       XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new BarChart(context, dataset, renderer);
    }
}
