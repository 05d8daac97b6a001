/*
 * Draws an on-screen joystick on a transparent SurfaceView and turns the knob position into x and
 * y values centred on 127, which it passes to a RudderListener. The constructor converts both
 * radii from dp to pixels and derives scale. surfaceCreated fixes the center at the view's middle
 * and draws the base and knob. onTouchEvent keeps the knob within wheel minus rudder radius,
 * reports its mapped position and redraws. On release and on stopCar, a Handler runs
 * retransRunnale, which sends the center value 127,127 twice at 120 ms intervals.
 */
package com.ralrirex.app.car.rudder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Rocker extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = "Rocker";

    public static final int ACTION_RUDDER = 1;
    public static final int ACTION_ATTACK = 2;
    public boolean isStop = false;
    private Paint mPaint;
    private Point mCtrlPoint = new Point(0, 0);
    private Point mRockerPosition;

    private int mRudderRadius = 30; //摇杆的半径
    private int mWheelRadius = 120; //摇杆可移动区域的半径

    private SurfaceHolder mHolder;
    Bitmap rocker_bg;
    Bitmap rocker_ctrl;

    /**
     * Serves as both the center output and the span from center to edge, so outputs run from about
     * 0 to 254.
     */
    double customR = 127;
    /**
     * Output units per pixel of knob travel.
     */
    double scale = 0;
    private RudderListener listener = null;

    private Handler mHandler;
    private Thread mThread;

    public Rocker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Casts the context to ContextThemeWrapper, so the view must be created with such a
        // context, for example an Activity, or the cast throws ClassCastException.
        mWheelRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mWheelRadius);
        mRudderRadius = DensityUtil.dip2px((ContextThemeWrapper) context, mRudderRadius);

        // For example, at density 2.0 the wheel is 240 px and the rudder 60 px, so travel is 180
        // px and scale = 127 / 180 ≈ 0.706.
        scale = customR / (mWheelRadius - mRudderRadius);
        Log.d(TAG, "customer scale: " + scale);

        Log.e("TAG", "Wheel Radius1 = " + mWheelRadius);
        Log.e("TAG", "Rudder Radius1 = " + mRudderRadius);
        this.setKeepScreenOn(true);
        mHolder = this.getHolder();
        mHolder.addCallback(this);
        mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setAntiAlias(true);

        // The knob sits at 0,0 until surfaceCreated replaces both points with the view's middle.
        mRockerPosition = new Point(mCtrlPoint);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // 置于上层并使用透明背景
        setZOrderOnTop(true);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
    }

    public void setRockerBg(Bitmap rocker_bg) {
        this.rocker_bg = Bitmap.createScaledBitmap(rocker_bg, 2 * mWheelRadius, 2 * mWheelRadius, true);
    }

    public void setRockerCtrl(Bitmap rocker_ctrl) {
        this.rocker_ctrl = Bitmap.createScaledBitmap(rocker_ctrl, 2 * mRudderRadius, 2 * mRudderRadius, true);
    }

    private Context context;

    /**
     * Recomputes scale but does not rescale bitmaps. Call it before setRockerBg so the bitmap is
     * sized from the new radius.
     */
    public void setmWheelRadius(int mWheelRadius) {
        this.mWheelRadius = DensityUtil.dip2px((ContextThemeWrapper) this.context, mWheelRadius);
        scale = customR / (this.mWheelRadius - this.mRudderRadius);
    }

    /**
     * Recomputes scale. Call it before setRockerCtrl so the knob bitmap is sized from the new
     * radius.
     */
    public void setmRudderRadius(int mRudderRadius) {
        this.mRudderRadius = DensityUtil.dip2px((ContextThemeWrapper) this.context, mRudderRadius);
        scale = customR / (this.mWheelRadius - this.mRudderRadius);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.d(TAG, "surfaceCreated");
        // onTouchEvent and stopCar post to this handler, so they depend on surfaceCreated having
        // run first.
        mHandler = new Handler();
        int width = this.getWidth();
        int height = this.getHeight();

        Log.e("Surface View", "Width = " + width + " Height = " + height);

        // 绘制方向盘
        Canvas canvas = null;
        // For example, a 600×600 view puts the center at 300,300; the knob starts as a copy of it.
        mCtrlPoint = new Point(width / 2, height / 2);
        mRockerPosition = new Point(mCtrlPoint);
        try {
            canvas = mHolder.lockCanvas();

            // CLEAR wipes the surface to fully transparent, which matters because the holder
            // format is TRANSPARENT and the view is on top.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (rocker_bg != null) {
                canvas.drawBitmap(rocker_bg, mCtrlPoint.x - mWheelRadius, mCtrlPoint.y - mWheelRadius, mPaint);
            } else {
                mPaint.setColor(Color.CYAN);
                canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
            }

            // 绘制摇杆
            if (rocker_ctrl != null) {
                canvas.drawBitmap(rocker_ctrl, mRockerPosition.x - mRudderRadius, mRockerPosition.y - mRudderRadius, mPaint);
            } else {
                mPaint.setColor(Color.RED);
                canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null)
                mHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isStop = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 点坐标到中心点的距离
        int distance = MathUtils.getLength(
                mCtrlPoint.x, mCtrlPoint.y,
                event.getX(), event.getY());
        Log.d(TAG, "distance: " + distance);
        //小球按下时，计算触摸位与摇杆中心位之差，如果小于摇杆可移动区域的半径则将触摸位的位置设为摇杆中心
        //并绘制屏幕
        //如果大于摇杆可移动区域半径则将摇杆绑定在移动区的边缘
        int newX = 0;
        int newY = 0;

        if (event.getAction() == MotionEvent.ACTION_MOVE ||
                event.getAction() == MotionEvent.ACTION_DOWN) {
            // Inside the travel circle the knob follows the finger; outside it, the knob is
            // projected onto the circle of radius wheel minus rudder along the same angle, so the
            // knob never leaves the wheel.
            if (distance <= mWheelRadius - mRudderRadius) {
                mRockerPosition.set((int) event.getX(), (int) event.getY());
            } else {
                //控制杆的位置通过极坐标的方式
                mRockerPosition = MathUtils.getBorderPoint(
                        mCtrlPoint, new Point((int) event.getX(), (int) event.getY()),
                        mWheelRadius - mRudderRadius);
            }

            // Rounds half away from zero: an offset of +90 px at scale 0.706 gives 63.5 + 0.5 +
            // 127 = 191, and −90 px gives −63.5 − 0.5 + 127 = 63.
            newX = (mRockerPosition.x >= mCtrlPoint.x) ?
                    (int) (((mRockerPosition.x) - mCtrlPoint.x) * scale + 0.5 + customR) :
                    (int) (((mRockerPosition.x) - mCtrlPoint.x) * scale - 0.5 + customR);

            // Y is inverted (center minus knob), so moving the knob up the screen raises the value
            // above 127.
            newY = (mCtrlPoint.y >= (mRockerPosition.y)) ?
                    (int) (((mCtrlPoint.y) - (mRockerPosition.y)) * scale + 0.5 + customR) :
                    (int) (((mCtrlPoint.y) - (mRockerPosition.y)) * scale - 0.5 + customR);

            Log.d(TAG, "newX: " + newX + " newY: " + newY);

            if (listener != null) {
                // Cancels any pending center resend so that 127,127 from an earlier release does
                // not override the new drag.
                mHandler.removeCallbacks(retransRunnale);
                listener.onSteeringWheelChanged(ACTION_RUDDER, newX, newY);
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // The knob snaps back on release or a cancelled gesture, but 127,127 is not sent right
            // away; only the delayed resend sends it.
            mRockerPosition = new Point(mCtrlPoint);
            // 放开摇杆，状态归零
            mHandler.removeCallbacks(retransRunnale);
            // Resetting before posting restarts the two-send sequence even if an earlier one was
            // part way through.
            retransCnt = 0;
            mHandler.postDelayed(retransRunnale, 120);
        }

        Canvas canvas = null;
        try {
            canvas = mHolder.lockCanvas();
            // lockCanvas returns null when the surface is not valid, for example after
            // surfaceDestroyed, so drawing is skipped.
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (rocker_bg != null) {
                    canvas.drawBitmap(rocker_bg, mCtrlPoint.x - mWheelRadius, mCtrlPoint.y - mWheelRadius, mPaint);
                } else {
                    mPaint.setColor(Color.CYAN);
                    canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
                }
                if (rocker_ctrl != null) {
                    canvas.drawBitmap(rocker_ctrl, mRockerPosition.x - mRudderRadius, mRockerPosition.y - mRudderRadius, mPaint);
                } else {
                    mPaint.setColor(Color.RED);
                    canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
                }
            } else {
                Log.d(TAG, "!!@@@!!! attention canvas is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null)
                mHolder.unlockCanvasAndPost(canvas);
        }

        // Returning true claims the gesture, so the view keeps receiving move and up events.
        return true;
    }

    /**
     * 将弧度转换为 0~360 的角度
     *
     * @param dRadian 弧度
     * @return 角度
     */
    private int getAngleCouvert(float dRadian) {
        int angleValue = 0;
        double dAngle = Math.round(dRadian / Math.PI * 180);
        angleValue = (int) dAngle;
        if (angleValue < 0) return -angleValue;
        else {
            angleValue = 180 - angleValue;
            return 180 + angleValue;
        }
    }

    public void setRudderListener(RudderListener listener) {
        this.listener = listener;
    }

    /**
     * Counts the sends in the current resend sequence; it is reset before each new sequence and
     * when a sequence ends.
     */
    private int retransCnt = 0;
    private Runnable retransRunnale = new Runnable() {
        @Override
        public void run() {
            // Counts 0 and 1 each send and reschedule; at 2 the counter resets and sending stops.
            if (retransCnt++ < 2) {
                mHandler.postDelayed(this, 120);
                if (listener != null)
                    listener.onSteeringWheelChanged(Rocker.ACTION_RUDDER, 127, 127);
            } else {
                retransCnt = 0;
            }
        }
    };

    /**
     * Sends the neutral 127,127 twice, at 120 and 240 ms, without moving or redrawing the knob;
     * mHandler must already exist from surfaceCreated.
     */
    public void stopCar() {
        Log.d(TAG, "@@@!!! stopCar");
        mHandler.removeCallbacks(retransRunnale);
        retransCnt = 0;
        mHandler.postDelayed(retransRunnale, 120);
    }

    public interface RudderListener {
        public void onSteeringWheelChanged(int action, int x, int y);
    }
}
