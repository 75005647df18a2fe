// Stand-in for the AChartEngine chart library's BarChart: here the bar chart is itself the view
// that ChartFactory hands out.
package org.achartengine.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Draws each series of a dataset as bars standing on the x axis, scaled to the renderer's axis
 * ranges, with the renderer's x text labels, a few y labels and, where asked, the bar values.
 */
public class BarChart extends View {

    /**
     * DEFAULT puts the bars of several series side by side at each x.
     */
    public enum Type {
        DEFAULT
    }

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("0.##");
    private final float gap;
    // The plot area inside the axes, in pixels, set on each draw.
    private float plotLeft;
    private float plotTop;
    private float plotRight;
    private float plotBottom;

    public BarChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(11 * density);
        gap = 4 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineHeight = paint.getFontSpacing();
        List<Double> yValues = yLabelValues();
        float yLabelsWidth = 0;
        for (double value : yValues) {
            yLabelsWidth = Math.max(yLabelsWidth, paint.measureText(valueFormat.format(value)));
        }
        int xLabelLines = 0;
        for (String label : renderer.getXTextLabels().values()) {
            xLabelLines = Math.max(xLabelLines, label.split("\n").length);
        }

        // The top margin leaves a line for the value over the tallest bar, the bottom one fits
        // the x labels.
        plotLeft = gap + yLabelsWidth + gap;
        plotTop = gap + lineHeight;
        plotRight = getWidth() - 2 * gap;
        plotBottom = getHeight() - gap - xLabelLines * lineHeight - gap;

        canvas.drawColor(renderer.getMarginsColor());
        if (plotRight <= plotLeft || plotBottom <= plotTop) {
            return;
        }
        paint.setColor(renderer.getBackgroundColor());
        canvas.drawRect(plotLeft, plotTop, plotRight, plotBottom, paint);
        if (renderer.getXAxisMax() > renderer.getXAxisMin() && renderer.getYAxisMax() > renderer.getYAxisMin()) {
            drawBars(canvas);
            drawXLabels(canvas, lineHeight);
            drawYLabels(canvas, yValues);
        }
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, paint);
        canvas.drawLine(plotLeft, plotTop, plotLeft, plotBottom, paint);
    }

    private float toX(double x) {
        double xMin = renderer.getXAxisMin();
        return (float) (plotLeft + (x - xMin) * (plotRight - plotLeft) / (renderer.getXAxisMax() - xMin));
    }

    private float toY(double y) {
        double yMin = renderer.getYAxisMin();
        return (float) (plotBottom - (y - yMin) * (plotBottom - plotTop) / (renderer.getYAxisMax() - yMin));
    }

    private void drawBars(Canvas canvas) {
        int seriesCount = dataset.getSeriesCount();
        // All series' bars at one x share a slot, which the bar spacing narrows.
        float slotWidth = (float) ((toX(1) - toX(0)) / (1 + renderer.getBarSpacing()));
        float barWidth = slotWidth / seriesCount;
        List<RectF> bars = new ArrayList<RectF>();
        List<Object[]> values = new ArrayList<Object[]>();
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            paint.setColor(seriesRenderer.getColor());
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                double y = series.getY(i);
                if (x < renderer.getXAxisMin() || x > renderer.getXAxisMax()) {
                    continue;
                }
                float left = toX(x) - slotWidth / 2 + s * barWidth;
                RectF bar = new RectF(left, Math.max(toY(y), plotTop), left + barWidth, plotBottom);
                if (bar.top < plotBottom) {
                    canvas.drawRect(bar, paint);
                    bars.add(bar);
                }
                if (seriesRenderer.isDisplayChartValues() && y != 0) {
                    values.add(new Object[]{y, bar, seriesRenderer.getColor()});
                }
            }
        }
        drawValues(canvas, bars, values);
    }

    /**
     * Each value stands over the highest bar its text spans, so no bar hides it; the values of
     * the tallest bars go first, and one that would run into a value already drawn is left out.
     */
    private void drawValues(Canvas canvas, List<RectF> bars, List<Object[]> values) {
        Collections.sort(values, (a, b) -> Double.compare((Double) b[0], (Double) a[0]));
        paint.setTextAlign(Paint.Align.CENTER);
        List<RectF> drawn = new ArrayList<RectF>();
        for (Object[] value : values) {
            String text = valueFormat.format(value[0]);
            RectF own = (RectF) value[1];
            float half = paint.measureText(text) / 2;
            float centre = own.centerX();
            float baseline = own.top - gap / 2;
            for (RectF bar : bars) {
                if (bar.left < centre + half && bar.right > centre - half) {
                    baseline = Math.min(baseline, bar.top - gap / 2);
                }
            }
            RectF box = new RectF(centre - half, baseline + paint.ascent(), centre + half, baseline + paint.descent());
            boolean free = true;
            for (RectF other : drawn) {
                free &= !RectF.intersects(box, other);
            }
            if (free) {
                paint.setColor((Integer) value[2]);
                canvas.drawText(text, centre, baseline, paint);
                drawn.add(box);
            }
        }
    }

    private void drawXLabels(Canvas canvas, float lineHeight) {
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        // A label that would run into the one drawn before it is left out.
        float lastRight = Float.NEGATIVE_INFINITY;
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            if (label.getKey() < renderer.getXAxisMin() || label.getKey() > renderer.getXAxisMax()) {
                continue;
            }
            String[] lines = label.getValue().split("\n");
            float width = 0;
            for (String line : lines) {
                width = Math.max(width, paint.measureText(line));
            }
            float x = toX(label.getKey());
            if (x - width / 2 < lastRight) {
                continue;
            }
            lastRight = x + width / 2 + gap / 2;
            for (int i = 0; i < lines.length; i++) {
                canvas.drawText(lines[i], x, plotBottom + gap + i * lineHeight - paint.ascent(), paint);
            }
        }
    }

    private void drawYLabels(Canvas canvas, List<Double> values) {
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.RIGHT);
        float centre = (paint.ascent() + paint.descent()) / 2;
        for (double value : values) {
            canvas.drawText(valueFormat.format(value), plotLeft - gap, toY(value) - centre, paint);
        }
    }

    /**
     * Round values across the y range, about as many as the renderer asks for: steps of 1, 2 or
     * 5 times a power of ten.
     */
    private List<Double> yLabelValues() {
        List<Double> values = new ArrayList<Double>();
        double min = renderer.getYAxisMin();
        double max = renderer.getYAxisMax();
        int count = renderer.getYLabels();
        if (count <= 0 || max <= min) {
            return values;
        }
        double raw = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double step = (fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10) * magnitude;
        for (long k = (long) Math.ceil(min / step); k * step <= max + step * 1e-9; k++) {
            values.add(k * step);
        }
        return values;
    }
}
