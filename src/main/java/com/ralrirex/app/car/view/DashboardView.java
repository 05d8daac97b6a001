package com.ralrirex.app.car.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.widget.dashboard.res.Styleable;

import java.util.List;

/**
 * <p>
 * Dashboard view with a needle pointing to the current value
 * 
 */
public class DashboardView extends View {
    /** Indicates the current arc mode */
    private ArcMode arcMode = ArcMode.NORMAL;

    /**
     * <p>
     * Look like draw dash board will cost a few times canvas.drawXXX calls.
     * Keep instance of Paint, RectF, etc object when need.
     * 
     */
    private Paint arcPaint; // draw dash board, arc, etc.
    private Paint markPaint; // draw marks
    private Paint textPaint; // draw tick values
    private Paint segmentPaint; // draw outer and inner border
    private Paint needlePaint; // draw pointer

    private RectF arcRect; // dash board rectangle
    private RectF segmentRect; // border rectangle, only for outer and inner border

    private Rect tickRect, labelRect, textBounds; // used for calculate tick values position

    private String[] tickLabels; // major tick labels
    private List segments; // segment collection, outter, inner or underlying
    private Path needlePath; // draw pointer

    // dash board total radius
    private int radius;

    // dash board circle start angle, default is 180(->), 0 degree is to right horizontally
    private int startAngle;

    // dash board sweep angle range, default is 180
    private int sweepAngle;

    // major tick count, default is 5
    private int majorTicks;

    // minor tick counter by default, 5 small ticks between major tick
    private int minorTicks;

    private int outerRadius, middleRadius, innerRadius; // dash board ring radius
    private int tickCount; // total tick count

    private float centerX, centerY; // dash board center point
    private float tickAngle, subTickAngle; // tick and sub tick angle range
    private float valueAngle; // value angle

    // dash board ring color, arc and ticks
    private int ringColor;

    // label size
    private int labelSize;

    // pointer color
    private int markColor;

    // label text
    private String label = "";

    // value size
    private int valueSize;

    // hub radius
    private int hubRadius;

    // pointer length
    private int pointerLength;

    // pointer width
    private int pointerWidth;

    // min value, default 0
    private int minValue;

    // max value, default 100
    private int maxValue;

    // default value, current value
    private float value;

    // segment ring border width, only accept for outer/inner mode
    private int borderWidth;

    // width and height
    private int measuredWidth, measuredHeight;

    // is using default color ?
    private boolean defaultColor = true;

    // arc mode index
    private int arcModeIndex;

    // background color, default transparent
    private int backgroundColor;

    // dash board ring width
    private static final int ARC_WIDTH = 2;

    // ring radius default padding
    private static final int RING_WIDTH_PADDING_DP = 10;

    // segment border position padding
    private static final int SEGMENT_PADING = 1;

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attribute indices 0–18 follow the Styleable.DASHBOARD_VIEW order; reordering that array
     * changes which value each read picks up. Several defaults derive from radius: 240 px gives
     * hubRadius 80, pointerLength 160 (240/3*2 in integers) and pointerWidth 14.
     */
    public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleable.DASHBOARD_VIEW, defStyleAttr, 0);
        radius = array.getDimensionPixelSize(0, dipToPx(80)); // default radius is 80dip
        startAngle = array.getInteger(1, 180); // default is 180
        sweepAngle = array.getInteger(2, 180); // sweep angle
        majorTicks = array.getInteger(3, 5); // major tick
        minorTicks = array.getInteger(4, 5); // minor tick
        ringColor = array.getColor(5, Color.WHITE); // ring color, default white
        labelSize = array.getDimensionPixelSize(6, spToPx(12)); // label size on dash board
        markColor = array.getColor(7, ringColor); // tick and mark color
        label = array.getString(8); // label
        // getString returns null for an unset attribute; label is kept non-null.
        if (label == null) label = "";
        valueSize = array.getDimensionPixelSize(9, spToPx(14)); // value text size
        hubRadius = array.getDimensionPixelSize(10, radius / 3); // hub radius
        pointerLength = array.getDimensionPixelSize(11, radius / 3 * 2); // pointer length
        pointerWidth = array.getDimensionPixelSize(12, radius / 17); // pointer width
        minValue = array.getInteger(13, 0);// min and max value
        maxValue = array.getInteger(14, 100);
        value = array.getFloat(15, 0);// current value
        borderWidth = array.getDimensionPixelSize(16, 0); // segment border width, OUTER
        // or INNER mode
        arcModeIndex = array.getInt(17, 0);// default is NORMAL
        backgroundColor = array.getColor(18, Color.TRANSPARENT);
        array.recycle();
        computeLayout();
    }

    /**
     * Convert polar coordinates to cartesian coordinates
     * 
     * @param radius
     * @param degree
     * @return
     */
    private float[] polarToCartesian(int radius, float degree) {
        float[] xy = new float[2];
        double radian = Math.toRadians(degree);
        if (degree < 90) {
            xy[0] = (float) (centerX + radius * Math.cos(radian));
            xy[1] = (float) (centerY + radius * Math.sin(radian));
        } else if (degree == 90) {
            xy[0] = centerX;
            xy[1] = centerY + radius;
        } else if (degree > 90 && degree < 180) {
            // transform degree to PI
            radian = (180 - degree) * Math.PI / 180;
            xy[0] = (float) (centerX - radius * Math.cos(radian));
            xy[1] = (float) (centerY + radius * Math.sin(radian));
        } else if (degree == 180) {
            xy[0] = centerX - radius;
            xy[1] = centerY;
        } else if (degree > 180 && degree < 270) {
            radian = (degree - 180) * Math.PI / 180;
            xy[0] = (float) (centerX - radius * Math.cos(radian));
            xy[1] = (float) (centerY - radius * Math.sin(radian));
        } else if (degree == 270) {
            xy[0] = centerX;
            xy[1] = centerY - radius;
        } else {
            radian = (360 - degree) * Math.PI / 180;
            xy[0] = (float) (centerX + radius * Math.cos(radian));
            xy[1] = (float) (centerY - radius * Math.sin(radian));
        }
        return xy;
    }

    /**
     * formate float value if it is integer, then output integer, else output float string "24.0", then ouput "24"
     * 
     * @param value
     * @return
     */
    private static String formatValue(float value) {
        // 24.0 gives "24", while 24.5 gives "24.5".
        return Math.round(value) - value == 0 ? String.valueOf((long) value) : String.valueOf(value);
    }

    private int dipToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    private int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Build major tick label data
     * <p>
     * if major tick is 5, will return {"min", "1/5", "2/5", "3/5", "4/5", "max"}
     * 
     * @return
     */
    private String[] buildTickLabels() {
        // Holds majorTicks + 1 entries. Middle labels step by (max - min) / majorTicks in
        // integers: 0..100 with 5 ticks gives 0, 20, 40, 60, 80, 100, and 0..20 with 3 ticks gives
        // 0, 6, 12, 20.
        String[] tickLabels = new String[majorTicks + 1];
        for (int i = 0; i <= majorTicks; i++) {
            if (i == 0) {
                tickLabels[i] = String.valueOf(minValue);
            } else if (i == majorTicks) {
                tickLabels[i] = String.valueOf(maxValue);
            } else {
                tickLabels[i] = String.valueOf(minValue + ((maxValue - minValue) / majorTicks) * i);
            }
        }
        return tickLabels;
    }

    /**
     * Compute dash board layout
     */
    private void computeLayout() {
        // Exactly 360 is allowed; larger sweeps throw.
        if (sweepAngle > 360) {
            throw new IllegalArgumentException("sweepAngle must less than 360 degree");
        }

        // dash board ring radius layout
        outerRadius = radius - dipToPx(RING_WIDTH_PADDING_DP);
        middleRadius = outerRadius - dipToPx(8);
        innerRadius = middleRadius - dipToPx(2);

        // total tick count
        tickCount = majorTicks * 5;

        // tick and sub tick angle
        tickAngle = (float) sweepAngle / majorTicks;
        subTickAngle = tickAngle / minorTicks;

        tickLabels = buildTickLabels(); // major tick labels

        // set arc mode
        switch (arcModeIndex) {
            // Any other index leaves arcMode at its previous value, which is NORMAL on first
            // layout.
            case 0:
                arcMode = ArcMode.NORMAL;
                break;
            case 1:
                arcMode = ArcMode.INNER;
                break;
            case 2:
                arcMode = ArcMode.OUTER;
                break;
        }

        // 外弧模式下加上边框宽度
        int maxRadius;
        if (arcMode == ArcMode.OUTER) {
            maxRadius = radius + borderWidth;
        } else {
            maxRadius = radius;
        }

        // The centre is at the origin while measuring, so polarToCartesian returns offsets and
        // their absolute values give the half-extent.
        centerX = centerY = 0;
        // An arc passing 180° reaches the left edge and needs the full diameter; otherwise width
        // comes from the farther end point. The default 180 start with a 180 sweep takes this
        // branch.
        if (startAngle <= 180 && startAngle + sweepAngle >= 180) {
            // crosses "nine o'clock"
            measuredWidth = maxRadius * 2 + getPaddingLeft() + getPaddingRight() + dipToPx(ARC_WIDTH) * 2;
        } else {
            float[] startXY = polarToCartesian(maxRadius, startAngle);
            float[] endXY = polarToCartesian(maxRadius, startAngle + sweepAngle);
            measuredWidth = (int) (2 * Math.max(Math.abs(startXY[0]), Math.abs(endXY[0])) + getPaddingLeft()
                    + getPaddingRight() + dipToPx(ARC_WIDTH) * 2);
        }

        // Passing 90° or 270° reaches the bottom or top edge; the default 180..360 passes 270.
        if (startAngle <= 90 && startAngle + sweepAngle >= 90 || startAngle <= 270 &&startAngle + sweepAngle >= 270) {
            // crosses "six o'clock" OR crosses "twelve o'clock"
            measuredHeight = maxRadius * 2 + getPaddingTop() + getPaddingBottom() + dipToPx(ARC_WIDTH) * 2;
        } else {
            float[] startXY = polarToCartesian(maxRadius, startAngle);
            float[] endXY = polarToCartesian(maxRadius, startAngle + sweepAngle);
            measuredHeight = (int) (2 * Math.max(Math.abs(startXY[1]), Math.abs(endXY[1])) + getPaddingTop()
                    + getPaddingBottom() + dipToPx(ARC_WIDTH) * 2);
        }
        // The centre is set only after both sizes, so anything built from centerX/centerY must
        // come after this.
        centerX = measuredWidth / 2f;
        centerY = measuredHeight / 2f;

        // draw arc, just draw an arc
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(ringColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        // draw marks
        markPaint = new Paint();
        markPaint.setAntiAlias(true);
        markPaint.setColor(markColor);
        markPaint.setStyle(Paint.Style.STROKE);

        // 绘制指针
        needlePaint = new Paint();
        needlePaint.setAntiAlias(true);

        // 内弧、外弧
        segmentPaint = new Paint();
        segmentPaint.setAntiAlias(true);
        segmentPaint.setStyle(Paint.Style.STROKE);
        segmentPaint.setStrokeWidth(borderWidth);

        arcRect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        if (borderWidth > 0) {// 绘制外弧或内弧
            int r = 0;
            if (arcMode == ArcMode.OUTER) {
                // In OUTER mode the ring sits just outside radius; in INNER mode it reaches
                // inward. With a 20 px border and SEGMENT_PADING converting to 1 px, OUTER gives
                // radius + 11 and INNER gives radius - 9.
                r = radius + dipToPx(SEGMENT_PADING) + borderWidth / 2;
            } else if (arcMode == ArcMode.INNER) {
                r = radius + dipToPx(SEGMENT_PADING) - borderWidth / 2;
            }
            segmentRect = new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
        }

        // 用于计算刻度位置
        tickRect = new Rect();
        labelRect = new Rect();
        // 用于绘制标签
        textBounds = new Rect();
        // 绘制文本
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(markColor);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Math.max(valueSize, labelSize));

        // Measured once here; onMeasure uses its height to reserve room for the value text.
        textPaint.getTextBounds(formatValue(value), 0, formatValue(value).length(), textBounds);

        // 默认角度计算,避免onDraw方法中重复计算
        valueAngle = value > maxValue ? startAngle + sweepAngle : (sweepAngle * (value - minValue)) / (maxValue - minValue) + startAngle;

        // 绘制指针
        needlePath = new Path();
    }

    /**
     * Each setter stores its value and reruns computeLayout, which rebuilds all paints, rects and
     * derived angles.
     */
    public final void setStartAngle(int startAngle){
        //设置仪表盘的起始位置
        this.startAngle = startAngle;
        computeLayout();
    }

    public final void setRealTimeValue(float value){
        this.value = value;
        computeLayout();
        invalidate();
    }

    public final void setRadius(int radius){
        //设置仪表盘半径
        this.radius = dipToPx(radius);
        Log.e("DashBoard","radius = "+radius);
        computeLayout();
    }

    public final void setSweepAngle(int sweepAngle) {
        //设置仪表盘扫过的角度
        this.sweepAngle = sweepAngle;
        computeLayout();
    }

    public final void setTextColor(int markColor) {
        //知指针的颜色
        this.markColor = markColor;
        defaultColor = false;
        computeLayout();
    }


    public final void setBigSliceCount(int majorTicks){
        //刻度的数量
        this.majorTicks = majorTicks;
        computeLayout();
    }

    public final void setHeaderTextSize(int valueSize){
        //表盘数字的大小
        this.valueSize = spToPx(valueSize);
        computeLayout();
    }


    public final void setHeaderRadius(int hubRadius){
        //中心小圆点的大小
        this.hubRadius = dipToPx(hubRadius);
        computeLayout();
    }

    public final void setPointerRadius(int pointerLength){
        //指针的长度
        this.pointerLength = dipToPx(pointerLength);
        computeLayout();
    }

    public final void setCircleRadius(int pointerWidth) {
        //设置指针的宽度
        this.pointerWidth = dipToPx(pointerWidth);
        computeLayout();
    }

    public final void setMaxValue(int maxValue){
        //表盘可以显示的最大值
        this.maxValue = maxValue;
        computeLayout();
    }

    public final void setStripeWidth(int borderWidth) {
        //设置内弧、外弧的宽度
        this.borderWidth = dipToPx(borderWidth);
        computeLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (backgroundColor != 0) {
            canvas.drawColor(backgroundColor);// 画背景色，一般不设置，透明
        }

        if (arcMode != ArcMode.NORMAL && segments != null) {
            // 绘制起始外弧或内弧
            for (int i = 0; i < segments.size(); i++) {
                ArcSegment segment = (ArcSegment) segments.get(i);
                // Segments with color 0 or a zero sweep are skipped.
                if (segment.getColor() == 0 || segment.getSweepAngle() == 0)
                    continue;
                segmentPaint.setColor(segment.getColor());
                // A segment running past the dial end is trimmed to end there and stops the loop,
                // so later segments are not drawn.
                if (segment.getStartAngle() + segment.getSweepAngle() > startAngle + sweepAngle) {
                    canvas.drawArc(segmentRect, segment.getStartAngle(), startAngle + sweepAngle - segment.getStartAngle(), false, segmentPaint);
                    break;
                }
                canvas.drawArc(segmentRect, segment.getStartAngle(), segment.getSweepAngle(), false, segmentPaint);
            }
        }

        arcPaint.setStrokeWidth(dipToPx(ARC_WIDTH));
      

        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setColor(ringColor);

        // The needle's base points lie pointerWidth/2 either side of the centre, perpendicular to
        // valueAngle; its tip is pointerLength out along valueAngle.
        float[] xy = polarToCartesian(pointerWidth/2, valueAngle + 90);
        needlePath.moveTo(xy[0], xy[1]);
        float[] xy1 = polarToCartesian(pointerWidth/2, valueAngle - 90);
        needlePath.lineTo(xy1[0], xy1[1]);
        float[] xy2 = polarToCartesian(pointerLength, valueAngle);
        needlePath.lineTo(xy2[0], xy2[1]);
        needlePath.close();
        canvas.drawPath(needlePath, needlePaint);

        // The base midpoint is the centre, so this disc rounds off the needle base.
        canvas.drawCircle((xy[0]+xy1[0])/2, (xy[1]+xy1[1])/2,pointerWidth/2, needlePaint);

        needlePaint.setStyle(Paint.Style.FILL);
        needlePaint.setColor(Color.parseColor("#FFFFFF"));
        // Hub: a white fill of radius pointerWidth - 4 under a stroked ring of radius
        // pointerWidth. E.g. pointerWidth 14 gives 10 and 14.
        canvas.drawCircle(centerX, centerY, pointerWidth-4, needlePaint);

        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeWidth(dipToPx(8));
        needlePaint.setColor(Color.parseColor("#00b7ff"));
        canvas.drawCircle(centerX, centerY, pointerWidth, needlePaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // AT_MOST keeps the computed width unless the parent offers less.
            measuredWidth = Math.min(measuredWidth, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            measuredHeight = heightSize;
        } else {
            // bottom text
            int maxRadius;
            if (arcMode == ArcMode.OUTER) {
                maxRadius = radius + borderWidth;
            } else {
                maxRadius = radius;
            }

            // When the arc lies wholly in the upper half, height is the radius above the centre
            // plus room below it for the needle, 25 dp and the value text.
            if (startAngle >= 180 && startAngle + sweepAngle <= 360) {
                // 两头低中间高，没有突出绘制的内容
                measuredHeight = maxRadius + pointerWidth + dipToPx(ARC_WIDTH) + dipToPx(25) + getPaddingTop()
                        + getPaddingBottom() + textBounds.height();
            } else {
                float[] startXY = polarToCartesian(maxRadius, startAngle);
                float[] endXY = polarToCartesian(maxRadius, startAngle + sweepAngle);
                measuredHeight = (int) (maxRadius
                        + Math.max(Math.max(Math.abs(startXY[1]) - centerY, Math.abs(endXY[1]) - centerY), pointerWidth + dipToPx(ARC_WIDTH)
                                + dipToPx(25) + textBounds.height()) + getPaddingTop() + getPaddingBottom() + dipToPx(ARC_WIDTH)
                        * 2);
            }

            if (heightMode == MeasureSpec.AT_MOST) {
                // can't be bigger...
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
