/*
 * Draws a sleep-stage chart: a baseline axis with optional start and end labels, plus one filled
 * bar per NightDataDetail segment. Layout settings come from XML attributes in the constructor or
 * from the setters. The view size is stored in onSizeChanged and read by onDraw, which draws the
 * axis and then the bars with one shared Paint. Only setItems asks for a redraw; the other setters
 * take effect at the next draw. A bar's horizontal span scales its offset and duration against
 * xMax, and its height follows its sleep type.
 */
package org.achartengine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalrenix.fitland.R;
import com.zalrenix.fitland.db.NightDataDetail;

import java.util.List;

public class SleepChartView extends View {

    /**
     * Indexed by sleep type in drawBar: index 0 for types 1 and 4, index 1 for type 2, index 2 for
     * types 3 and 5.
     */
    private int[] colors = new int[]{Color.parseColor("#F5E258"), Color.parseColor("#20D2F6"), Color.parseColor("#0D9BE3")};
    private int xLablesCount;
    private float paddingBottom;
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float barWidthRate;
    private int viewHeight;
    private int viewWidth;
    //X轴的最大值 
    private int xMax;
    //X轴的最小值 
    private int xMin;
    //Y轴的最大值 
    private int yMax = 3000;
    //Y轴的最小值 
    private int yMin;
    private Paint paint;
    private List<NightDataDetail> items;
    //X轴标签 
    private List<String> xLables;
    //Y轴标签 
    private List<String> yLables;

    public SleepChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        // Attributes are read from R.styleable.chart, falling back to defaults when unset
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.chart);
        xLablesCount = ta.getInt(R.styleable.chart_xLablesCount, 0);
        paddingLeft = ta.getDimension(R.styleable.chart_paddingLeft, 20);
        paddingRight = ta.getDimension(R.styleable.chart_paddingRight, 20);
        paddingTop = ta.getDimension(R.styleable.chart_paddingTop, 60);
        paddingBottom = ta.getDimension(R.styleable.chart_paddingBottom, 60);
        barWidthRate = ta.getFloat(R.styleable.chart_barWidthRate, 0.70f);
        // Only the upper bound is clamped; smaller or negative rates pass through unchanged.
        if (barWidthRate > 1) {
            barWidthRate = 1;
        }
        xMin = ta.getInt(R.styleable.chart_xMin, 0);
        xMax = ta.getInt(R.styleable.chart_xMax, 480);
        yMin = ta.getInt(R.styleable.chart_yMin, 0);
        yMax = ta.getInt(R.styleable.chart_yMax, 3000);
        ta.recycle();
    }

    private void drawAxis(Canvas canvas, Paint paint) {
        paint.setColor(Color.parseColor("#888888"));
        // The baseline sits paddingBottom above the view's bottom edge and spans the width between
        // the left and right padding.
        canvas.drawLine(paddingLeft, viewHeight - paddingBottom, viewWidth - paddingRight, viewHeight - paddingBottom, paint);
        // With two or more labels, the first is left-aligned at the left padding and every later
        // one is right-aligned at the right edge, so the third and later labels land on the same
        // spot as the second.
        if (xLables != null && xLables.size() >= 2) {
            paint.setColor(Color.parseColor("#ff0000"));
            paint.setTextSize(33 );

            for (int i = 0; i < xLables.size(); i++) {
                if (i == 0) {
                    paint.setTextAlign(Paint.Align.LEFT);
                    float xPos, yPos;
                    xPos = paddingLeft;
                    // The text baseline is 35 px below the axis, with text size 33 px.
                    yPos = (viewHeight - paddingBottom) + 35;

                    canvas.drawText(xLables.get(i), xPos, yPos, paint);
                } else {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    float xPos, yPos;
                    xPos = viewWidth - paddingRight;
                    yPos = (viewHeight - paddingBottom) + 35;

                    canvas.drawText(xLables.get(i), xPos, yPos, paint);

                }
            }

        }

    }


    private void drawBar(Canvas canvas, Paint paint) {

        if (items != null) {

            paint.setStyle(Paint.Style.FILL);
            float cw = viewWidth - paddingLeft - paddingRight;
            float ch = viewHeight - paddingTop - paddingBottom;
            // Bars grow up from the axis to one of three heights at thirds of the plot height; for
            // example, viewHeight 600 with top and bottom padding 60 gives ch 480, topHigh 380,
            // middleHigh 220 and bottomHigh 60, so type 3 is the tallest bar.
            float topHigh = paddingTop + 2 * ch / 3;
            float middleHigh = paddingTop + 1 * ch / 3;
            float bottomHigh = paddingTop;

            // Unknown sleep types keep the previous bar's top
            float top = topHigh;
            for (int i = 0; i < items.size(); i++) {
                // With xMax 480, viewWidth 440 and side padding 20 (cw 400), offset 120 and
                // duration 60 map to left 120 and right 170.
                float left = paddingLeft + items.get(i).getOffset() * cw / xMax;
                float right = paddingLeft + (items.get(i).getOffset() + items.get(i).getDuration()) * cw / xMax;
                // Only the right edge is clipped to the plot area; left is not.
                if(right > viewWidth - paddingRight) {
                    right = viewWidth - paddingRight;
                }

                // For an unknown type the paint colour also carries over from the previous bar; if
                // the first item is unknown, it keeps whatever colour drawAxis left on the paint.
                switch (items.get(i).getSleepType()) {
                    case 1:
                        top = topHigh;
                        paint.setColor(colors[0]);
                        break;

                    case 2:
                        top = middleHigh;
                        paint.setColor(colors[1]);
                        break;

                    case 3:
                        top = bottomHigh;
                        paint.setColor(colors[2]);
                        break;

                    case 4:
                        top = topHigh;
                        paint.setColor(colors[0]);
                        break;

                    case 5:
                        top = middleHigh;
                        paint.setColor(colors[2]);
                        break;

                    default:
                        break;

                }



                // The bottom stops one pixel above the axis, so the grey baseline stays visible.
                canvas.drawRect(left, top, right, viewHeight - paddingBottom - 1, paint);

            }
        }

    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawAxis(canvas, paint);

        drawBar(canvas, paint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both sizes stay 0 until the first layout, so drawing before then has no usable area.
        viewWidth = w;
        viewHeight = h;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setItems(List<NightDataDetail> items) {
        this.items = items;
        // postInvalidate queues a redraw and may be called off the UI thread; the list is kept by
        // reference.
        postInvalidate();
    }

    public void setxLables(List<String> xLables) {
        // No redraw is requested, so call this before setItems or before the next layout for the
        // labels to show.
        this.xLables = xLables;
    }

    public void setxLablesCount(int count) {
        xLablesCount = count;
    }

    public void setxMax(int xMax) {
        this.xMax = xMax;
    }

    public void setxMin(int xMin) {
        this.xMin = xMin;
    }

    public void setyLables(List<String> yLables) {
        this.yLables = yLables;
    }

    public void setyMax(int yMax) {
        this.yMax = yMax;
    }

    public void setyMin(int yMin) {
        this.yMin = yMin;
    }

}
