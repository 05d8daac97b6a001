/*
 * Runs the main dashboard screen of a Bluetooth Low Energy vehicle app. It shows speed, mileage
 * and battery level, sends taps to the device through BLEServiceTpad, and decodes incoming packets
 * in handleData. Each packet is a command byte followed by data bytes; most packets update fields
 * and the display, while others clear pending send callbacks or feed the static callbacks that
 * other screens register. A parameter sync shows a progress dialog and arms a 4-second
 * TimeoutRunnable on the shared mainHandler, and a firmware-version or init-data reply cancels
 * that timer and dismisses the dialog through showSyncResult. uiType decides which branch a
 * firmware-version packet takes and is set back to the main screen on every resume.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;
import com.obvelia.app.car.CarUtils;
import com.obvelia.app.car.dialog.DialogListener;
import com.obvelia.app.car.dialog.LockerDialog;
import com.obvelia.app.car.dialog.LockerListener;
import com.obvelia.app.car.view.DashboardView;
import com.obvelia.app.car.view.DisplayScaler;

import java.util.Arrays;

public class MainActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener {

	static final String logTag = MainActivity.class.getSimpleName();

	/**
	 * These callbacks are static, so they are shared by every instance; a screen that registers
	 * one keeps receiving values until it replaces it, and a null callback is skipped.
	 */
	static CarStateCallback carStateCallback = null;
	static VoltageCallback voltageCallback = null;
	static SettingCallback settingCallback = null;
	/**
	 * The same handler schedules and cancels timeoutRunnable, so removeCallbacks here always
	 * clears any timeout posted before.
	 */
	static Handler mainHandler = new Handler();

	String deviceName;
	public static String deviceAddress;
	public String remoteAddress = null;

	BLEServiceTpad bleService;
	boolean connected = false;
	boolean buzzerLongPressed = false;

	float speed = 0.0f;
	float mileage = 0.0f;
	/**
	 * A signed byte, so a raw device value above 127 reads as negative and falls into the lowest
	 * battery icon in updateDisplay.
	 */
	byte charge = 28;
	public int maxSpeed = 20;
	private String maxSpeedText = "20";
	float barVoltage = 0.0f;
	float gestureAngle = 0.0f;
	float temperature = 0.0f;
	float batteryVoltage = 0.0f;

	/**
	 * 1 means on and 0 means off; the value is flipped by the big LED tap and overwritten from
	 * byte 5 of the init-data packet.
	 */
	byte bigLedState = 1;
	/**
	 * Byte 0 stays zero until a firmware-version packet arrives, and onClick uses that to decide
	 * whether the limit-speed screen first needs a sync.
	 */
	byte[] firmwareVersion = new byte[4];

	private ImageView dianImage; // 底部的点.
	private ImageView dialBgImage; // 仪表盘背景
	private ImageView switchImage; // 限速模式入口
	private ImageView cfImage;
	private ImageView webImage; // 跳转到遥控界面。
	ImageView bigLedImage; // LED 灯
	private ImageView personImage; // 个人中心入口
	ImageView bluetoothImage; // 蓝牙状态图标
	private ImageView batteryImage; // 电池图标
	private ImageView lockerImage; // 锁定图标

	private TextView speedText; // 当前速度
	private TextView mileageText; // 当前里程

	private TextView leftTitle; // 顶部左侧的标题
	private TextView rightTitle; // 顶部右侧的标题

	private DashboardView dashboard; // 仪表盘.

	byte[] dataBuffer;

	/**
	 * Read by handleData to choose where a firmware-version reply goes; onClick sets it to
	 * UI_LIMIT_MODE before a limit sync, and onResume sets it back.
	 */
	UiType uiType = UiType.UI_MAIN;

	ProgressDialog progressDialog = null;
	Runnable timeoutRunnable = new TimeoutRunnable(this);

	final void updateDisplay(float speed, float mileage, byte charge) {
		// Negative readings are clamped so that neither the text nor the dial shows a value below
		// zero.
		if (speed < 0) {
			speed = 0;
		}
		setSpeedText(String.format("%.1f", speed));

		setMileageText(String.format("%.2f", mileage));

		dashboard.setValue(speed);
		dashboard.invalidate();

		// Thresholds are exclusive: 95 gives battery_100, 90 gives battery_80, 50 gives battery_40
		// and 8 gives battery_0.
		if (charge > 90) {
			batteryImage.setImageResource(R.drawable.battery_100);
		} else if (charge > 70) {
			batteryImage.setImageResource(R.drawable.battery_80);
		} else if (charge > 50) {
			batteryImage.setImageResource(R.drawable.battery_60);
		} else if (charge > 30) {
			batteryImage.setImageResource(R.drawable.battery_40);
		} else if (charge > 8) {
			batteryImage.setImageResource(R.drawable.battery_20);
		} else {
			batteryImage.setImageResource(R.drawable.battery_0);
		}

	}

	// 清空速度, 里程, 电量和固件版本.
	static void resetCarData(MainActivity activity) {
		activity.speed = 0.0f;
		activity.mileage = 0.0f;
		activity.charge = 0;
		activity.updateDisplay(activity.speed, activity.mileage, activity.charge);
		// firmwareVersion[0] goes back to zero, so the next limit-mode tap runs a sync again
		// before opening the speed screen.
		Arrays.fill(activity.firmwareVersion, (byte) 0);
	}

	static void updateStateOnUiThread(MainActivity activity, int state) {
		// Packet callbacks may arrive off the UI thread, so the state change is posted to run
		// where views can be touched.
		activity.runOnUiThread(new StateUpdateRunnable(activity, state));
	}

	static void dispatchSyncResult(MainActivity activity, SyncState state) {
		activity.showSyncResult(state);
	}

	public static void setCarStateCallback(CarStateCallback callback) {
		carStateCallback = callback;
	}

	public static void setSettingCallback(SettingCallback settingCallback_t) {
		settingCallback = settingCallback_t;
	}

	public static void setVoltageCallback(VoltageCallback callback) {
		voltageCallback = callback;
	}

	// 显示同步参数操作的结果.
	private void showSyncResult(SyncState state) {
		// Without a visible dialog there is nothing to finish, so a late reply or a call made
		// while disconnected does nothing.
		if (null == progressDialog || !progressDialog.isShowing()) {
			return;
		}

		// Dismiss the progress.
		progressDialog.dismiss();

		Resources res = getResources();
		if (SyncState.PROGRESS_FAILED == state) {
			Toast.makeText(this, res.getString(R.string.tip_sync_info_failed),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// PROGRESS_NONE matches neither branch, so the dialog is dismissed without any toast.
		if (SyncState.PROGRESS_OK == state) {
			Toast.makeText(this, res.getString(R.string.tip_sync_info_ok),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 设置速度，小数点后的文字大小改变。
	 */
	private void setSpeedText(String speed) {

		// String.format uses the default locale, which may print a comma as the decimal separator;
		// the replace makes the text always use a dot.
		speed = speed.replace(",", ".");
		SpannableString ss = new SpannableString(speed + "km/h");
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(40, true);
		// For "12.5" the 40sp span covers "12", and the 25sp span below covers the last two
		// characters of "12.5km/h".
		ss.setSpan(ass, 0, speed.length() - 2,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ass = new AbsoluteSizeSpan(25, true);
		ss.setSpan(ass, ss.length() - 2, ss.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		speedText.setTextColor(Color.WHITE);
		speedText.setText(ss);

	}

	/**
	 * Sends the four latest sensor values together, so each sensor packet pushes a full snapshot,
	 * including values not yet received (still 0).
	 */
	final void notifyCarState() {
		if (carStateCallback != null) {
			carStateCallback.onCarStateChanged(temperature, barVoltage,
					gestureAngle, batteryVoltage);
		}
	}

	/**
	 * 设置当前里程数的显示, 后面加上单位 km。
	 */
	final void setMileageText(String mileage) {
		// Only the number gets the 40sp size; "km" is appended afterwards without a span, so it
		// keeps the view's own text size.
		mileage = mileage.replace(",", ".");
		SpannableString ss = new SpannableString("" + mileage);
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(40, true);
		ss.setSpan(ass, 0, mileage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mileageText.setText(TextUtils.concat(ss, "km"));
	}

	// 解析设备发来的数据, 第一个字节为命令字, 后面 4 个字节为数据.
	static boolean handleData(MainActivity activity, byte[] data) {
		// data must hold at least one byte. A shorter packet leaves the payload as four zero
		// bytes, so a float decoded from it comes from zeros rather than from stale data.
		byte cmd = data[0];
		byte[] payload = new byte[4];
		if (data.length >= 5) {
			System.arraycopy(data, 1, payload, 0, 4);
		}

		switch (cmd) {
		case 6: // 固件版本
			Log.i(logTag, "get fw version " + CarUtils.bytesToString(payload)
					+ " uiType:" + activity.uiType);
			// The version is copied before the uiType branches, so the limit-mode path below sees
			// a nonzero firmwareVersion[0] on the next tap.
			System.arraycopy(data, 1, activity.firmwareVersion, 0, 4);
			BLEServiceTpad.clearSendCallbacks();
			if (UiType.UI_MAIN == activity.uiType) {
				BLEServiceTpad.sendCommand((byte) 78);
				mainHandler.removeCallbacks(activity.timeoutRunnable);
				// On the main screen the version reply chains into command 78 and restarts the
				// 4-second timeout, which the init-data case 79 cancels while the dialog is still
				// showing.
				mainHandler.postDelayed(activity.timeoutRunnable, 4000L);
			} else if (UiType.UI_SETTING == activity.uiType) {
				if (settingCallback != null) {
					settingCallback.onSettingData(data);
				}
			} else if (UiType.UI_LIMIT_MODE == activity.uiType) {
				mainHandler.removeCallbacks(activity.timeoutRunnable);
				activity.showSyncResult(SyncState.PROGRESS_OK);
			}
			// Masking with 0xff passes the first version byte as 0 to 255 instead of a negative
			// int.
			BLEServiceTpad.setFirmwareVersion(activity.firmwareVersion[0] & 0xff);
			break;
		case 33: // 速度
			activity.speed = CarUtils.bytesToFloat(payload);
			activity.updateDisplay(activity.speed, activity.mileage, activity.charge);
			Log.i(logTag, "Speed = " + activity.speed);
			break;
		case 34: // 电量
			// Charge is taken straight from the first data byte, not decoded as a float like the
			// other sensor values.
			activity.charge = data[1];
			Log.e(logTag, "Charge = " + (int) activity.charge);
			activity.updateDisplay(activity.speed, activity.mileage, activity.charge);
			break;
		case 35: // 温度
			activity.temperature = CarUtils.bytesToFloat(payload);
			Log.e(logTag, "temperature = " + activity.temperature
					+ " carStateCallback: " + carStateCallback);
			activity.notifyCarState();
			break;
		case 36: // 里程
			activity.mileage = CarUtils.bytesToFloat(payload);
			Log.e(logTag, "  start mileage: " + activity.mileage);
			// Subtracting 0.005 before "%.2f" makes the display cut off instead of round up: 1.237
			// becomes 1.232 and shows "1.23". Values below 0.005 become 0 so the text never goes
			// negative.
			if (activity.mileage < 0.005) {
				activity.mileage = 0.0f;
			} else {
				activity.mileage = (float) (activity.mileage - 0.005);
			}
			activity.setMileageText(String.format("%.2f", activity.mileage));
			break;
		case 37: // 故障码
			Log.e(logTag, "car error = " + (int) data[1]);
			byte errorCode = data[1];
			// Codes outside 1 to 11 keep this empty text, which is still passed to showTip.
			String errorText = "";
			switch (errorCode) {
			case 1:
				errorText = activity.getResources().getString(R.string.tip_error1);
				break;
			case 2:
				errorText = activity.getResources().getString(R.string.tip_error2);
				break;
			case 3:
				errorText = activity.getResources().getString(R.string.tip_error3);
				break;
			case 4:
				errorText = activity.getResources().getString(R.string.tip_error4);
				break;
			case 5:
				errorText = activity.getResources().getString(R.string.tip_error5);
				break;
			case 6:
				errorText = activity.getResources().getString(R.string.tip_error6);
				break;
			case 7:
				errorText = activity.getResources().getString(R.string.tip_error7);
				break;
			case 8:
				errorText = activity.getResources().getString(R.string.tip_error8);
				break;
			case 9:
				errorText = activity.getResources().getString(R.string.tip_error9);
				break;
			case 10:
				errorText = activity.getResources().getString(R.string.tip_error10);
				break;
			case 11:
				errorText = activity.getResources().getString(R.string.tip_error11);
				break;
			default:
				break;
			}
			CarUtils.showTip(errorText);
			break;
		case 68:
			Log.i(logTag, "limit Speed mode set ok");
			BLEServiceTpad.clearSendCallbacks();
			break;
		case 70:
			Log.i(logTag, "sport mode set ok");
			BLEServiceTpad.clearSendCallbacks();
			break;
		case 73:
			Toast.makeText(activity.getApplicationContext(),
					"平衡点设置完毕, 请重启小车", Toast.LENGTH_SHORT).show();
			break;
		case 77:
			Log.i(logTag, "bar sensitivity set ok");
			BLEServiceTpad.clearSendCallbacks();
			break;
		case 79: // 初始化数据
			BLEServiceTpad.clearSendCallbacks();
			// A reply that comes after the dialog has closed (for example after the timeout fired)
			// is logged and ignored, and no settings are saved.
			if (activity.progressDialog == null
					|| !activity.progressDialog.isShowing()) {
				Log.i(logTag, "get init data failed, timeout.");
				break;
			}
			Log.i(logTag, "get init data ok");
			mainHandler.removeCallbacks(activity.timeoutRunnable);
			activity.showSyncResult(SyncState.PROGRESS_OK);
			// The dialog is already dismissed at this point, so a packet that is too short still
			// counts as a successful sync but stores nothing.
			if (data.length < 5) {
				Log.d(logTag, "init data is invalid.");
				break;
			}
			BLEServiceTpad.saveSetting(BLEServiceTpad.KEY_INIT_BYTE1, "" + (int) data[1]);
			BLEServiceTpad.saveSetting(BLEServiceTpad.KEY_INIT_BYTE2, "" + (int) data[2]);
			BLEServiceTpad.saveSetting(BLEServiceTpad.KEY_INIT_BYTE3, "" + (int) data[3]);
			BLEServiceTpad.saveSetting(BLEServiceTpad.KEY_INIT_BYTE4, "" + (int) data[4]);
			// Packets of 7 or 8 bytes also carry the LED state in byte 5 and extra setting bytes.
			// Any LED value other than 0 or 1 is saved but leaves the icon and bigLedState
			// unchanged.
			if (data.length >= 7) {
				BLEServiceTpad.saveSetting(BLEServiceTpad.KEY_LED_STATE, "" + (int) data[5]);
				if (1 == data[5]) {
					activity.bigLedImage.setImageResource(R.drawable.big_led_on);
					activity.bigLedState = 1;
				} else if (data[5] == 0) {
					activity.bigLedImage.setImageResource(R.drawable.big_led_off);
					activity.bigLedState = 0;
				} else {
					Log.d(logTag, "!!!!attion: adult and child switch mode is invalid.");
				}
				BLEServiceTpad.saveSetting(BLEServiceTpad.KEY_INIT_BYTE6, "" + (int) data[6]);
				if (8 == data.length) {
					BLEServiceTpad.saveSetting(BLEServiceTpad.KEY_INIT_BYTE7, "" + (int) data[7]);
				}
			}
			break;
		case 81:
			Log.i(logTag, "driver mode switch set ok");
			break;
		case 82: // 电池电压
			activity.batteryVoltage = CarUtils.bytesToFloat(payload);
			Log.e(logTag, "battery_voltage = " + activity.batteryVoltage
					+ " carStateCallback: " + carStateCallback);
			activity.notifyCarState();
			break;
		case 83: // 姿态角度
			activity.gestureAngle = CarUtils.bytesToFloat(payload);
			Log.e(logTag, "gesture_angle = " + activity.gestureAngle
					+ " carStateCallback: " + carStateCallback);
			activity.notifyCarState();
			break;
		case 86:
			Log.i(logTag, "get rest angle ok");
			BLEServiceTpad.clearSendCallbacks();
			break;
		case 87: // 操纵杆电压
			activity.barVoltage = CarUtils.bytesToFloat(payload);
			Log.e(logTag, "bar_voltage = " + activity.barVoltage
					+ " carStateCallback: " + carStateCallback);
			activity.notifyCarState();
			break;
		case 89:
			Log.i(logTag, "get car status ok");
			BLEServiceTpad.clearSendCallbacks();
			break;
		case 91:
			Log.i(logTag, "get location data ok");
			BLEServiceTpad.clearSendCallbacks();
			break;
		case 93:
			Log.i(logTag, "get buzzer response");
			BLEServiceTpad.clearSendCallbacks();
			break;
		case 97:
			Log.i(logTag, "get car voltage response");
			BLEServiceTpad.clearSendCallbacks();
			if (voltageCallback != null) {
				// Only the first data byte is passed on, as a raw byte.
				voltageCallback.onVoltage(data[1]);
			}
			break;
		default:
			Log.e(logTag, "UnKnown Data");
			break;
		}
		// Every branch reaches this line, so the method returns false for every packet.
		return false;
	}

	// 同步参数, 显示进度框并开始超时计时.
	final void startSync() {

		// While disconnected no dialog is opened; any dialog already showing is dismissed through
		// PROGRESS_NONE, which shows no toast.
		if (!connected) {
			mainHandler.removeCallbacks(timeoutRunnable);
			showSyncResult(SyncState.PROGRESS_NONE);
			return;
		}

		// Start a timeout for waiting BLE.
		mainHandler.removeCallbacks(timeoutRunnable);
		// The timer is armed before the dialog is shown. A reply must cancel it within 4000 ms, or
		// TimeoutRunnable takes over.
		mainHandler.postDelayed(timeoutRunnable, 4000L);

		// Show a progress dialog.
		progressDialog = new ProgressDialog(this, R.style.progressDialog);
		progressDialog.setMessage(getResources().getString(
				R.string.tip_sync_info_doing));
		progressDialog.setCanceledOnTouchOutside(false);
		// The dialog cannot be closed by the user; it ends only through showSyncResult or code
		// elsewhere.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	static void clearBuzzerLongPressed(MainActivity activity) {
		activity.buzzerLongPressed = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 is the SpeedActivity launch from the limit-mode tap; the returned
		// "Result" int becomes the maxSpeed later passed to RockerActivity.
		if (1 == requestCode
				&& RESULT_OK == resultCode) {

			Log.e(logTag, "requestCode = " + requestCode);

			Bundle extras = data.getExtras();
			int maxSpeed_Result = extras.getInt("Result");
			Log.e(logTag, "MAXSpeed  = " + maxSpeed_Result);
			maxSpeed = maxSpeed_Result;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(logTag, "onBackPressed");
	}

	@Override
	public void onClick(View v) {

		// While disconnected, only the Bluetooth icon does anything; every other tap just shows a
		// toast asking the user to connect first.
		if (!connected) {
			if (R.id.bluetooth_main == v.getId()) {
				// 非连接状态下，连接设备.
				Log.d(logTag, "manual connect device.");
				// A connectionState of 0 is the only state in which a new connect is started,
				// which keeps repeated taps from starting a second attempt.
				if (BLEServiceTpad.connectionState == 0) {
					Log.d(logTag, "start to conect...");
					bleService.connect(remoteAddress);
				} else {
					Log.d(logTag, "apk is connecting, don't connect again...");
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.msg_connect_first),
						Toast.LENGTH_SHORT).show();
			}
			return;
		}

		// A connection without a discovered service still blocks every control, but without a
		// toast.
		if (!BLEServiceTpad.readyFlag) {
			// Return if not discover service.
			Log.d(logTag, "Haven't discover service, please wait.");
			return;
		}

		switch (v.getId()) {

		case R.id.image_switch: // 限速模式
			uiType = UiType.UI_LIMIT_MODE;

			// A zero first version byte means no version has been received yet, so command 5 is
			// sent and a sync started. The case-6 reply then closes the dialog, and the next tap
			// opens SpeedActivity.
			if (firmwareVersion[0] == 0) {
				BLEServiceTpad.clearSendCallbacks();
				BLEServiceTpad.sendCommand((byte) 5);
				startSync();
			} else {
				Intent fourIntent = new Intent(this, SpeedActivity.class);
				startActivityForResult(fourIntent, 1);
			}
			break;
		case R.id.image_web: // 跳转到遥控
			Intent webIntent = new Intent(this, RockerActivity.class);
			// maxSpeed is passed as a string, so the receiving screen must parse it back.
			webIntent.putExtra("MAX_SPEED", String.valueOf(maxSpeed));
			startActivity(webIntent);
			break;
		case R.id.big_led:

			// The icon and state flip before the command is sent, so the UI shows the new state
			// even if the device never answers.
			if (bigLedState == 0) {
				bigLedState = 1;
				bigLedImage.setImageResource(R.drawable.big_led_on);
			} else {
				bigLedState = 0;
				bigLedImage.setImageResource(R.drawable.big_led_off);
			}
			bleService.sendValueCommand(bigLedState);
			break;
		case R.id.person_main:
			Log.e("TAG", "person");
			break;
		case R.id.bluetooth_main: // 两种情况，连接状态或非连接状态
			if (connected) {
				Log.e(logTag, "manual disconnect remote device");
				// Disconnect is attempted only when connectionState is 2; in any other state the
				// tap only logs.
				if (2 == BLEServiceTpad.connectionState) {
					bleService.disconnectGatt();
				}
			} else {
				Log.d(logTag, "manual connect device.");
				bleService.connect(remoteAddress);
			}
			break;
		case R.id.battery_main:
			Log.e("TAG", "battery");
			break;
		case R.id.locker_main:
			Log.e("TAG", "locker");
			// Unlocking and locking are handled by lockerListener, which was built from this
			// activity when its fields were set up.
			LockerDialog lockerDialog = new LockerDialog(this, lockerListener);
			lockerDialog.create().show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The service instance comes from a static field of StartUpActivity, so it is null if that
		// screen has not set it.
		bleService = StartUpActivity.bleService;

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras with DEVICE_NAME and DEVICE_ADDRESS;
		// deviceAddress is also kept in a static field for other classes.
		deviceName = bundle.getString("DEVICE_NAME");
		deviceAddress = bundle.getString("DEVICE_ADDRESS");
		remoteAddress = deviceAddress;
		Log.e("name++++++++", deviceName);
		Log.e("address+++++++", deviceAddress);

		getActionBar().setDisplayHomeAsUpEnabled(false); // 设置是否要返回
		getActionBar().setHomeButtonEnabled(true); // 设置返回图标是否可以点击
		getActionBar().setDisplayShowHomeEnabled(false); // 设置返回图标是否显示
		getActionBar().setDisplayShowTitleEnabled(false); // 设置是否显示原来的标题文字
		getActionBar().setDisplayShowCustomEnabled(true); 

		LayoutInflater inflate = LayoutInflater.from(this);
		View customView = inflate.inflate(R.layout.actionbar_main, null); // 自定义的标题组件
		leftTitle = (TextView) customView.findViewById(R.id.bar_left_title);
		leftTitle.setOnClickListener(new LeftTitleClickListener(this));
		
		rightTitle = (TextView) customView.findViewById(R.id.bar_right_title);
		rightTitle.setOnClickListener(new RightTitleClickListener(this));
		
		getActionBar().setCustomView(customView);

		Log.d(logTag, "##### mBleService: " + bleService + " mDeviceAddress: "
				+ deviceAddress + " remote_addr_str: " + remoteAddress);
		// Connecting starts only when both the address and the service are present; otherwise the
		// user must tap the Bluetooth icon.
		if (deviceAddress != null && bleService != null && remoteAddress != null) {
			bleService.connect(remoteAddress);
		}

		switchImage = (ImageView) findViewById(R.id.image_switch); // 限速模式
		cfImage = (ImageView) findViewById(R.id.image_cf); // 蜂鸣器
		webImage = (ImageView) findViewById(R.id.image_web); // 遥控
		bigLedImage = (ImageView) findViewById(R.id.big_led); // 大灯
		personImage = (ImageView) findViewById(R.id.person_main); // 个人中心
		bluetoothImage = (ImageView) findViewById(R.id.bluetooth_main); // 蓝牙状态
		batteryImage = (ImageView) findViewById(R.id.battery_main); // 电池
		lockerImage = (ImageView) findViewById(R.id.locker_main); // 锁

		switchImage.setOnClickListener(this);
		cfImage.setOnClickListener(this);
		cfImage.setOnLongClickListener(this);
		cfImage.setOnTouchListener(cfTouchListener);
		webImage.setOnClickListener(this);
		bigLedImage.setOnClickListener(this);
		personImage.setOnClickListener(this);
		bluetoothImage.setOnClickListener(this);
		batteryImage.setOnClickListener(this);
		lockerImage.setOnClickListener(this);

		// 底部的点.
		dianImage = (ImageView) findViewById(R.id.img_dian);
		// Each size is multiplied by the factor DisplayScaler returns for 1080, so the dot image
		// becomes 1080 × 956 times that factor in pixels.
		RelativeLayout.LayoutParams dian_bg_params = new RelativeLayout.LayoutParams(
				(int) (1080 * DisplayScaler.getInstance().scale(MainActivity.this, 1080)),
				(int) (956 * DisplayScaler.getInstance().scale(MainActivity.this, 1080)));
		dianImage.setLayoutParams(dian_bg_params);

		// 仪表盘背景.
		dialBgImage = (ImageView) findViewById(R.id.img_dial_bg);
		RelativeLayout.LayoutParams dial_bg_params = new RelativeLayout.LayoutParams(
				(int) (985 * DisplayScaler.getInstance().scale(MainActivity.this, 1080)),
				(int) (985 * DisplayScaler.getInstance().scale(MainActivity.this, 1080)));
		dial_bg_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dialBgImage.setLayoutParams(dial_bg_params);

		speedText = (TextView) findViewById(R.id.speed_text); // 速度（中间）
		mileageText = (TextView) findViewById(R.id.travel_life_text); // 里程

		// 仪表盘
		dashboard = (DashboardView) findViewById(R.id.dashboardView3);

		RelativeLayout.LayoutParams dashboard_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		dashboard_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dashboard_params.topMargin = (int) (47 * DisplayScaler.getInstance()
				.scale(MainActivity.this, 1080));

		dashboard.setLayoutParams(dashboard_params);

		Log.e(logTag, "宽度 = "
				+ DisplayScaler.getInstance().getScreenWidth(
						getApplicationContext()));
		Log.e(logTag, "高度 = "
				+ DisplayScaler.getInstance()
						.getDisplayMetrics(getApplicationContext()).heightPixels);

		// The radius uses the factor for the real screen width, while the other sizes use the
		// factor for 1080.
		dashboard.setRadius((int) (178 * DisplayScaler.getInstance().scale(
				MainActivity.this,
				DisplayScaler.getInstance().getScreenWidth(
						getApplicationContext()))));

		dashboard.setMarkColor(getResources().getColor(
				android.R.color.white));

		dashboard.setStartAngle();
		dashboard.setSweepAngle();
		dashboard.setMajorTicks();
		dashboard.setHubRadius();
		dashboard.setValueSize();
		dashboard.setBorderWidth();
		dashboard.setPointerLength();
		dashboard.setPointerWidth();
		dashboard.setMaxValue();
		// The dial is set to 180 and then back to 0 before invalidate, so only 0 is drawn at
		// startup.
		dashboard.setValue(180);

		setSpeedText(0 + ".0");
		setMileageText(0 + "");

		dashboard.setValue(0);
		dashboard.invalidate();

		// 默认没电的情况下显示
		batteryImage.setImageResource(R.drawable.battery_0);

		// These action strings must match the actions broadcast by the BLE service, or
		// gattReceiver gets no connection or data events.
		IntentFilter gattFilter = new IntentFilter();
		gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		gattFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		gattFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		registerReceiver(gattReceiver, gattFilter); // 注册广播
	}

	/**
	 * 处理连接，断开连接，服务发现等广播
	 */
	private final BroadcastReceiver gattReceiver = new GattReceiver(
			MainActivity.this);

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "onDestroy");

		// Pairs with the registerReceiver in onCreate; a disconnect is sent only if a connection
		// is still marked as open.
		unregisterReceiver(gattReceiver);
		if (connected) {
			bleService.disconnectGatt();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (R.id.image_cf == v.getId()) { // 蜂鸣器需要支持长按.
			Log.d(logTag, "== buzzer is long pressed.");
			// Command 92 with value 1 goes out on long press; buzzerLongPressed records this so
			// the touch listener can react when the finger is lifted.
			BLEServiceTpad.sendControlPacket((byte) 92, (byte) 0x01);
			buzzerLongPressed = true;
			// Returning false leaves the event unconsumed, so Android may still deliver onClick
			// for the buzzer when the press ends.
			return false;
		}

		return false;
	}

	/**
	 * Field initializers run when the activity object is built, before onCreate, so these
	 * listeners are ready when onCreate attaches them.
	 */
	private DialogListener connectListener = new DialogSelectListener(
			MainActivity.this);

	private LockerListener lockerListener = new LockerClickListener(
			MainActivity.this);

	private View.OnTouchListener cfTouchListener = new CfTouchListener(
			MainActivity.this);

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(logTag, "onPause");
		if (bleService != null) {
			// Pending send callbacks are dropped whenever the screen leaves the foreground.
			BLEServiceTpad.clearSendCallbacks();
		}
		Log.e(logTag, "MainActivity Paused");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from the limit-mode or any other screen resets uiType, so a later
		// firmware-version reply takes the main-screen path again.
		uiType = UiType.UI_MAIN;
		Log.d(logTag, "onResume uiType:" + uiType);
	}

}
