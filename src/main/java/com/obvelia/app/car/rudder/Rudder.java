package com.obvelia.app.car.rudder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralrirex.utils.MathUtils;

/**
 * Both constructors set up holder, thread and paint, which run and the surface callbacks depend
 * on.
 */
public class Rudder extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {
	private SurfaceHolder holder; // 声明一个SurfaceHolder对象
	private Paint paint; // 声明一个画笔
	private Thread thread; // 声明一个线程，在这里是用来动态更新UI的
	private volatile boolean finished = false; // 定义一个线程标示位

	private Point center; // 中心位置坐标
	private volatile Point ruddePosition; // 摇杆的位置
	private int rudderRadius; // 摇杆的半径
	private int wheelRadius; // 摇杆底盘的半径

	private AngleListener listener = null;

	public Rudder(Context context) {
		this(context, null);
	}

	public Rudder(Context context, AttributeSet attrs) {
		super(context, attrs);
		center = new Point(80, 80);
		rudderRadius = 20;
		wheelRadius = 60;

		this.setKeepScreenOn(true); // 设置该activity不锁屏
		holder = this.getHolder(); // 当前SurfaceHolder的对象句柄
		holder.addCallback(this); // 为surfaceView设置声明周期回调
		thread = new Thread(this); // 实例化一个线程对象
		paint = new Paint(); // 实例化画笔
		paint.setColor(Color.GREEN);
		paint.setAntiAlias(true); // 抗锯齿

		ruddePosition = new Point(center); // 摇杆的初始化位置为中心位置

		this.setFocusable(true); // 获取焦点
		this.setFocusableInTouchMode(true); // 设置焦点触屏模式
		this.setZOrderOnTop(true); // 把surfaceView置于窗口最上层
		holder.setFormat(PixelFormat.TRANSPARENT); // 背景透明

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float sx = center.x;
		float sy = center.y;
		float dx = event.getX();
		float dy = event.getY();
		int dis = (int) (Math.sqrt(Math.pow(sx - dx, 2)
				+ Math.pow(sy - dy, 2))); // 手指到中心点的距离

		// A press starting outside the wheel is consumed but ignored. A press inside also leaves
		// the knob in place until the first MOVE.
		if (event.getAction() == MotionEvent.ACTION_DOWN && dis > wheelRadius) {
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (dis <= wheelRadius) {
				// The knob centre may reach the wheel rim, unlike Rocker, which keeps the whole
				// knob inside.
				ruddePosition = new Point((int) (event.getX()), (int) (event.getY()));
			} else { // 为了防止摇杆跑出底盘,摇杆跟着angle走
				Point dst = new Point((int) event.getX(), (int) event.getY());
				float angle = MathUtils.getRadian(center, dst); // center为圆心，计算angle角度
				ruddePosition = new Point(center.x
						+ (int) (wheelRadius * Math.cos(angle)), center.x
						+ (int) (wheelRadius * Math.sin(angle)));
			}
			if (listener != null) {
				float angle = MathUtils.getRadian(center, new Point((int) (event.getX()),
						(int) (event.getY())));
				// 计算出的角度目前没有回调给监听器
				Math.round(angle / Math.PI * 180);
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP) // 当释放按键时摇杆要恢复摇杆的位置为中心位置
		{
			ruddePosition = new Point(center);
		}

		return true;
	}

	@Override
	public void run() {
		Canvas canvas = null;
		// Loops until surfaceDestroyed sets finished; surfaceCreated clears it for a new thread.
		while (!finished) {
			try {
				canvas = holder.lockCanvas();
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清除画布

				paint.setColor(Color.CYAN);
				canvas.drawCircle(center.x, center.y, wheelRadius, paint); // 画摇杆的底盘

				paint.setColor(Color.RED);
				Point knob = ruddePosition;
				canvas.drawCircle(knob.x, knob.y,
						rudderRadius, paint); // 画摇杆

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null)
					// 释放Canvas对象
					holder.unlockCanvasAndPost(canvas);
			}

			try {
				// About 33 frames per second; the drawing repeats even when nothing changed.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// 当surfaceView被建立时被调用
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so each new surface gets a new one.
		finished = false;
		thread = new Thread(this);
		thread.start();
	}

	// 当surfaceView格式或大小改变时被调用
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	// 当surfaceView被销毁时被调用
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		finished = true;
	}

	/**
	 * Listens for the stick's angle; the angle is not handed on yet, so it has no members.
	 */
	public interface AngleListener {
	}

}
