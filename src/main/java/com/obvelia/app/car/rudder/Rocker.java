/*
 * Draws a joystick on a transparent SurfaceView and turns the knob position into two integers
 * centred on 127 for a MoveListener. surfaceCreated must run first, because it sets the centre
 * from the view size, creates the Handler used by touch handling and stopCar, and paints the
 * resting stick. Each touch clamps the knob inside the wheel, reports the scaled position, then
 * redraws straight onto the surface. On release the knob recentres and StopCarTask is posted after
 * 120 ms; a move reported to the listener cancels that post.
 */
package com.obvelia.app.car.rudder;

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

	public boolean destroyed;
	Bitmap baseBitmap;
	private Context context;
	private Paint paint; // 画笔
	private SurfaceHolder holder;
	private Point center;
	private Point knobPosition; // 摇杆的位置
	private int knobRadius; // 摇杆的半径
	private int wheelRadius; // 摇杆底盘的半径
	double centerOffset; // 摇杆位于中心时回调的数值
	double scale; // 像素偏移换算为回调数值的比例
	MoveListener listener;
	Bitmap knobBitmap;
	private final String tag = "Rocker";
	Handler handler;
	int idleCount = 0;
	/**
	 * Built once so that removeCallbacks can find the same Runnable that postDelayed queued.
	 */
	private Runnable stopTask = new StopCarTask(this);

	public Rocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		destroyed = false;

		center = new Point(0, 0);
		knobRadius = 30;
		wheelRadius = 120;
		centerOffset = 127;
		scale = 0;
		listener = null;
		this.context = context;

		wheelRadius = DensityUtil.dipToPx((ContextThemeWrapper) context,
				wheelRadius);
		knobRadius = DensityUtil.dipToPx((ContextThemeWrapper) context,
				knobRadius);
		// Maps the largest knob offset onto centerOffset; e.g. radii of 120 and 30 px give 127 /
		// 90 ≈ 1.41.
		scale = centerOffset / (wheelRadius - knobRadius);

		Log.d(tag, "customer scale: " + scale);
		Log.e("TAG", "Wheel Radius1 = " + wheelRadius);
		Log.e("TAG", "Rudder Radius1 = " + knobRadius);

		this.setKeepScreenOn(true);
		holder = this.getHolder();
		holder.addCallback(this);

		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setAntiAlias(true);

		knobPosition = new Point(center);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setZOrderOnTop(true); // 把surfaceView置于窗口最上层
		holder.setFormat(PixelFormat.TRANSPARENT); // 背景透明
	}

	/**
	 * Needs surfaceCreated to have run, since handler is null before then. Removing first keeps
	 * just one stop post queued.
	 */
	public final void stopCar() {
		Log.d(tag, "@@@!!! stopCar");
		handler.removeCallbacks(stopTask);
		idleCount = 0;
		handler.postDelayed(stopTask, 120);
	}

	/**
	 * Scaled to the wheel's diameter, so drawing it at centre minus wheelRadius covers the wheel.
	 */
	public final void setBaseBitmap(Bitmap b) {
		baseBitmap = Bitmap.createScaledBitmap(b, wheelRadius * 2,
				wheelRadius * 2, true);
	}

	public final void setListener(MoveListener l) {
		listener = l;
	}

	public final void setKnobBitmap(Bitmap b) {
		knobBitmap = Bitmap.createScaledBitmap(b, knobRadius * 2,
				knobRadius * 2, true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float sx = center.x;
		float sy = center.y;
		float dx = event.getX();
		float dy = event.getY();
		int dis = (int) (Math.sqrt(Math.pow(sx - dx, 2)
				+ Math.pow(sy - dy, 2))); // 手指到中心点的距离

		Log.d(tag, "distance: " + dis);

		if (event.getAction() == MotionEvent.ACTION_MOVE
				|| event.getAction() == MotionEvent.ACTION_DOWN) {
			// The knob's centre may move only wheelRadius - knobRadius from the centre, which
			// keeps the whole knob inside the wheel.
			if (dis <= wheelRadius - knobRadius) {
				knobPosition.set((int) (event.getX()), (int) (event.getY()));
			} else { // 为了防止摇杆跑出底盘,摇杆跟着angle走
				Point target = new Point((int) (event.getX()),
						(int) (event.getY()));
				int maxDis = wheelRadius - knobRadius;
				float offX = target.x - center.x;
				float offY = target.y - center.y;
				// acos returns only 0 to π, so the next line restores the side. E.g. a finger
				// straight above gives acos(0) = π/2, negated to -π/2, and sin then puts the knob
				// maxDis above the centre.
				float angle = (float) Math.acos(offX
						/ (float) Math.sqrt(offY * offY + offX * offX));
				// 目标点在中心上方时角度取负
				angle = (target.y < center.y ? -1 : 1) * angle;
				knobPosition = new Point(center.x
						+ (int) (maxDis * Math.cos(angle)), center.y
						+ (int) (maxDis * Math.sin(angle)));
			}

			int newX;
			int newY;

			// The ±0.5 rounds away from the centre before the cast truncates. With scale 127/90,
			// full right gives 254.5 → 254, centre 127.5 → 127, and full left -0.5 → 0.
			if ((knobPosition.x >= center.x)) {// 右半部
				newX = (int) ((knobPosition.x - center.x) * scale + 0.5 + centerOffset);
			} else {// 左半部
				newX = (int) ((knobPosition.x - center.x) * scale - 0.5 + centerOffset);
			}

			// Centre minus knob makes upward movement raise the value.
			if ((center.y >= knobPosition.y)) {// 上半部
				newY = (int) ((center.y - knobPosition.y) * scale + 0.5 + centerOffset);
			} else {// 下半部
				newY = (int) ((center.y - knobPosition.y) * scale - 0.5 + centerOffset);
			}

			Log.d(tag, "newX: " + newX + " newY: " + newY);
			if (listener != null) {
				handler.removeCallbacks(stopTask);
				listener.onMove(newX, newY);
			}
		}

		// Release sends no onMove, so stopping is left to the delayed StopCarTask.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) // 当释放按键时摇杆要恢复摇杆的位置为中心位置
		{
			knobPosition = new Point(center);
			handler.removeCallbacks(stopTask);
			idleCount = 0;
			handler.postDelayed(stopTask, 120);
		}

		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if (canvas == null) {
				Log.d(tag, "!!@@@!!! attention canvas is null");
				// Still returns true so that later MOVE and UP events keep arriving.
				return true;
			}
			// The surface is transparent, so it is cleared first; otherwise earlier knob positions
			// would stay visible.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清除画布
			if (baseBitmap != null) {
				canvas.drawBitmap(baseBitmap, center.x - wheelRadius, center.y
						- wheelRadius, paint);
			} else {
				paint.setColor(Color.CYAN);
				canvas.drawCircle(center.x, center.y, wheelRadius, paint); // 画摇杆的底盘
			}

			if (knobBitmap != null) {
				canvas.drawBitmap(knobBitmap, knobPosition.x - knobRadius,
						knobPosition.y - knobRadius, paint);
			} else {
				paint.setColor(Color.RED);
				canvas.drawCircle(knobPosition.x, knobPosition.y, knobRadius,
						paint); // 画摇杆
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null)
				// 释放Canvas对象
				holder.unlockCanvasAndPost(canvas);
		}
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(tag, "surfaceCreated");
		// Handler() binds to the thread that runs this callback.
		handler = new Handler();
		int width = getWidth();
		int height = getHeight();
		Log.e("Surface View", "Width = " + width + " Height = " + height);
		// center is (0, 0) until this runs.
		center = new Point(width / 2, height / 2);
		knobPosition = new Point(center);
		Canvas canvas = null;
		try {
			canvas = this.holder.lockCanvas();
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清除画布
			if (baseBitmap != null) {
				canvas.drawBitmap(baseBitmap, center.x - wheelRadius, center.y
						- wheelRadius, paint);
			} else {
				paint.setColor(Color.CYAN);
				canvas.drawCircle(center.x, center.y, wheelRadius, paint); // 画摇杆的底盘
			}

			if (knobBitmap != null) {
				canvas.drawBitmap(knobBitmap, knobPosition.x - knobRadius,
						knobPosition.y - knobRadius, paint);
			} else {
				paint.setColor(Color.RED);
				canvas.drawCircle(knobPosition.x, knobPosition.y, knobRadius,
						paint); // 画摇杆
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null)
				// 释放Canvas对象
				this.holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		destroyed = true;
	}
}
