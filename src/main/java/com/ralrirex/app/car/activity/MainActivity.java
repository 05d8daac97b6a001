/*
 * Drives the main dashboard screen for a Bluetooth LE vehicle: it asks the shared service to
 * connect to the address passed in the launching intent, listens for GATT broadcasts, and turns
 * each received packet into speed, mileage, battery and sensor updates. Packets are dispatched on
 * their first byte in processData, which either redraws the views through updateUI or forwards
 * values to static callbacks that other screens register. One static Handler runs the timeouts: 20
 * seconds for connecting, 5 seconds for service discovery and 4 seconds for the sync dialog.
 * onDestroy unregisters the receiver and cancels those runnables before dropping the link.
 */
package com.ralrirex.app.car.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.BleUtil;
import com.ralrirex.app.car.LocationUtils;
import com.ralrirex.app.car.R;
import com.ralrirex.app.car.alert.AlertDialogLock;
import com.ralrirex.app.car.alert.AlertDialogLocker;
import com.ralrirex.app.car.view.DashboardView;
import com.ralrirex.app.car.view.Utils;

import java.util.Arrays;

/**
 * Handles taps itself: onClick serves all control icons, and onLongClick serves the buzzer icon,
 * which also has a touch listener so that the finger release can be caught.
 */
public class MainActivity extends Activity implements View.OnClickListener ,View.OnLongClickListener {

	/**
	 * Static and rewritten by every onCreate from the DEVICE_ADDRESS extra; the connect runnables
	 * log it, and it is passed on to the settings screen.
	 */
	public static String mDeviceAddress;
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * new Handler() binds to the Looper of the thread that initializes this class, and it is
	 * shared by every instance, which is why onDestroy removes each runnable this screen posted.
	 */
	private static Handler mHandler = new Handler();
	private ImageView image_switch, image_cf, image_web, locker, person_info,ble_con,battery_remain;
	private TextView bar_left, bar_right;
	private DashboardView dashboardView3;
	private TextView speed_text, travel_life_text;
	/**
	 * Holds the same value as mDeviceAddress after onCreate; every connect call in this class uses
	 * this copy.
	 */
	public String remote_addr_str = null;
	/**
	 * Set true on GATT_CONNECTED, before services are found, and again on SERVICES_DISCOVERED; set
	 * false on GATT_DISCONNECTED. onClick, initProgressDlg, discoverServicesTimeout and onDestroy
	 * all branch on it.
	 */
	private boolean mConnected = false;
	private ImageView img_dian;
	private ImageView img_dial_bg;
	private ImageView img_led_ctl;
	private ImageView image_call;
	/**
	 * Holds the last raw packet from ACTION_DATA_AVAILABLE; only the receiver reads it.
	 */
	private byte[] rev_data;
	private String mDeviceName;
	/**
	 * Set by onLongClick after the buzzer-on packet is sent and cleared on finger release, so the
	 * buzzer-off packet goes out only after a long press.
	 */
	private boolean buzzerLongFlag = false;
	/**
	 * Holds the latest decoded speed and start mileage. updateUI redraws both together with
	 * charge, so each packet type refreshes the others from these cached values.
	 */
	private float speed = 0, start_mileage = 0;
	/**
	 * Battery level as a signed byte taken from byte 1 of packet 34; updateUI maps it to one of
	 * six battery icons.
	 */
	private byte charge = 28;
	/**
	 * Replaced by the Result extra from the speed screen (request code 1) and passed as a String
	 * MAX_SPEED extra to the rocker screen.
	 */
	public int max_speed = 20;
	private String maxSpeed = "20";
	/**
	 * Sensor readings cached from packets 35, 83, 82 and 87. showCarStatus passes all four at
	 * once, so a new packet of one type resends the older values of the rest.
	 */
	private float bar_voltage = 0, gesture_angle = 0, temperature = 0, battery_voltage = 0;
	/**
	 * Light state sent with command 80: 1 shows big_led_on and 0 shows big_led_off. onClick
	 * toggles it, and byte 5 of packet 79 overwrites it.
	 */
	private byte bigLedValue = 1;

	/**
	 * Static listeners set by other screens through the setters near the end; they outlive this
	 * instance and are only null-checked before use.
	 */
	private static CarStateCallback carStateCallback = null;
	private static LimitSpeedCallback limitSpeedCallback = null;
	private static FWCallBack fwCallBack = null;
	/**
	 * Holds the first four payload bytes of packet 6. While byte 0 is still zero, no version has
	 * been read, so image_switch requests one instead of opening the speed screen; initDisplay
	 * zeroes the array on every connect and disconnect.
	 */
	private byte[] fw_version = new byte[4];
	/**
	 * Tells processData which screen was active when packet 6 arrives, so the version reply is
	 * routed correctly; onResume and updateConnectionState reset it to UI_MAIN.
	 */
	private enum UI_TYPE {
		UI_MAIN,
		UI_SETTING,
		UI_LIMIT_MODE
	}
	private UI_TYPE uiType = UI_TYPE.UI_MAIN;																	//主页面相关（UI）
	BLEServiceTpad mBleService;
    /* 进度条相关 */
	private ProgressDialog progressDialog = null;
	/**
	 * Fires 4 seconds after the sync dialog is shown or re-armed if no packet 79 has arrived; it
	 * closes the dialog with the failure toast.
	 */
	private Runnable progressOverRunnale = new Runnable() { public void run() {
		Log.d(TAG,"Main sync progress failed.");
		dismissProgressDlg(PROGRESS_TYPE.PROGRESS_FAILED);
	}};
	private ProgressDialog connectDialog = null;
	/**
	 * Posted with a 20-second delay by showConnectDlg. It closes the connecting dialog and shows
	 * the disconnected toast only if the dialog is still up, so a link that came up in time is
	 * left alone.
	 */
	private Runnable connectRunnale = new Runnable() { public void run() {
		Log.d(TAG, "=== Connect device: " + mDeviceAddress);
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
			Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_disconnect_with_car), Toast.LENGTH_SHORT).show();
		}
	}};
	/**
	 * Armed for 5 seconds on GATT_CONNECTED and cancelled on SERVICES_DISCOVERED; if discovery has
	 * not finished while still connected, it asks the service to disconnect.
	 */
	private Runnable discoverServicesTimeout = new Runnable() {
		public void run() {
			Log.d(TAG, "=== discoverServicesTimeout device: " + mDeviceAddress);
			if(mConnected){
				mBleService.disconnect();
			}
		}
	};

	/**
	 * Polls for a location every 3 seconds until one is available, hands it to the service when
	 * there is one, then removes the location updates listener. onCreate first posts it with a 1
	 * ms delay, so it runs on the main thread after onCreate returns.
	 */
	Runnable locationRunnable = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "locationRunnable");
			Location location = LocationUtils.getInstance(MainActivity.this).showLocation();
			if (location != null) {
				if (mBleService != null) {
					mBleService.setLocation(location);
				}
				LocationUtils.getInstance(MainActivity.this).removeLocationUpdatesListener();
			} else{
				mHandler.postDelayed(this, 3000L);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The service comes from a static field of StartUpActivity, and name and address come from
		// the intent extras, so the launching screen must supply an extras bundle.
		mBleService = StartUpActivity.mBleServiceTpad;
		/* 获取从上级界面传来的参数 */
		Bundle extras = getIntent().getExtras();
		mDeviceName = extras.getString("DEVICE_NAME");
		mDeviceAddress = extras.getString("DEVICE_ADDRESS");
		// Marks that unexpected disconnects should reconnect. The receiver checks it on
		// GATT_DISCONNECTED, the Bluetooth icon sets and clears it, and onDestroy clears it.
		BLEServiceTpad.autoConnectMain = true;
		remote_addr_str = mDeviceAddress;
		Log.e("name++++++++", String.valueOf(mDeviceName));
		Log.e("address+++++++", String.valueOf(mDeviceAddress));

		initActionBar();
		Log.d(TAG, "##### mBleService: " + mBleService + " mDeviceAddress: " + mDeviceAddress + " remote_addr_str: " + remote_addr_str);
		/* 尝试连接设备 */
		if(!StartUpActivity.isUIDebug && mDeviceAddress != null && mBleService != null && remote_addr_str != null) {
			// Skipped in UI debug mode or when the service or address is missing; the view setup
			// below runs either way.
			mBleService.connect(remote_addr_str);
		}
		/* 拿到各个组件对象 */
		image_switch = (ImageView) findViewById(R.id.image_switch);												//限速设置
		image_cf = (ImageView) findViewById(R.id.image_cf);														//蜂鸣器 鸣叫
		image_web = (ImageView) findViewById(R.id.image_web);													//遥控模式
		img_led_ctl = (ImageView)findViewById(R.id.big_led);													//前灯开关
		person_info = (ImageView) findViewById(R.id.person_main);
		ble_con = (ImageView) findViewById(R.id.bluetooth_main);												//蓝牙连接状态 和 解除蓝牙连接
		battery_remain = (ImageView) findViewById(R.id.battery_main);											//电量图标
		locker = (ImageView) findViewById(R.id.locker_main);
		image_switch.setOnClickListener(this);																	//设置点击事件
		image_cf.setOnClickListener(this);
		image_cf.setOnLongClickListener(this);
        // The touch listener returns false, so the click and long-click handlers on the same view
        // still fire.
        image_cf.setOnTouchListener(buzzerListener);
		image_web.setOnClickListener(this);
		img_led_ctl.setOnClickListener(this);
		person_info.setOnClickListener(this);
		ble_con.setOnClickListener(this);
		battery_remain.setOnClickListener(this);
		locker.setOnClickListener(this);
		/* 速度符号 */
		img_dian = (ImageView) findViewById(R.id.img_dian);
		// Sizes multiply getWScale(this, 1080) by design pixel values; for example, a factor of
		// 0.5 gives a speed marker of 540 by 478 pixels and a dial background of 492 by 492.
		RelativeLayout.LayoutParams dianParam = new RelativeLayout.LayoutParams((int) (Utils.getInstance().getWScale(this, 1080) * 1080), (int) (Utils.getInstance().getWScale(this, 1080) * 956));
		img_dian.setLayoutParams(dianParam);
		/* 动态表盘 */
		img_dial_bg = (ImageView) findViewById(R.id.img_dial_bg);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((int) (Utils.getInstance().getWScale(this, 1080) * 985), (int) (Utils.getInstance().getWScale(this, 1080) * 985));
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		img_dial_bg.setLayoutParams(params1);
		/* 文本信息 */
		speed_text = (TextView) findViewById(R.id.speed_text);													//速度数字
		travel_life_text = (TextView) findViewById(R.id.travel_life_text);										//总里程数
		dashboardView3 = (DashboardView) findViewById(R.id.dashboardView3);										//仪表盘
		/* 仪表盘相关数据 */
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Top margin of 47 design pixels, scaled in the same way as the images above.
		param.topMargin = (int) (Utils.getInstance().getWScale(this, 1080) * 47);
		dashboardView3.setLayoutParams(param);
		Log.e(TAG, "宽度 = " + Utils.getInstance().getWidthPixels(getApplicationContext()));
		Log.e(TAG, "高度 = " + Utils.getInstance().getHightPixels(getApplicationContext()));
		initdashboardView(dashboardView3);
		// Shows 0.0 km/h and 0 km on the dial and text before any packet arrives.
		setData(0, "0", 41);																//第一个参数是车速，第二个参数是总里程数
		battery_remain.setImageResource(R.drawable.battery_0);
		// Uses the flags overload on Android 8.0 and later, marking the receiver as not exported;
		// older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}

		if (!StartUpActivity.isUIDebug) {
			showConnectDlg();
		}
		mHandler.postDelayed(locationRunnable, 1);
	}

	/**
	 * onReceive compares against these same literal action strings, so both places must change
	 * together.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");							//利用gatt路由服务，连接管理
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Called on every connect and disconnect: it zeroes the cached speed, charge and mileage,
	 * redraws them, and clears fw_version so the next limit-mode tap fetches the version again.
	 */
	private void initDisplay() {
		speed = 0;
		charge = 0;
		start_mileage = 0;
		updateUI(speed, start_mileage, charge);
		Arrays.fill(fw_version, (byte) 0x00);
	}

	/**
	 * 监听广播数据
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new  BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {                                                                                                                                                                                                                                                                                                                    // 连接智能设备
			    Log.d(TAG, "ACTION_GATT_CONNECTED");
				// Connected here only means the GATT link is up; services may still be
				// undiscovered, which is why onClick also checks BLEServiceTpad.mBleReady.
				mConnected = true;
				mHandler.removeCallbacks(connectRunnale);
				if (connectDialog != null && connectDialog.isShowing()) {
					connectDialog.dismiss();
				}
				initDisplay();
				mHandler.removeCallbacks(discoverServicesTimeout);
				// The pending timeout is cancelled first, so repeated connect events keep only one
				// 5-second timeout queued.
				mHandler.postDelayed(discoverServicesTimeout, 5000L);
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {                                                                                                                                                                                                                                        // 断开连接智能设备
                Log.d(TAG, "ACTION_GATT_DISCONNECTED");
				mConnected = false;
				updateConnectionState(R.string.disconnected);
				initDisplay();
				// The Bluetooth icon clears autoConnectMain before a manual disconnect, so that
				// case ends with a toast instead of a new connect attempt with the connecting
				// dialog.
				if(BLEServiceTpad.autoConnectMain){
					showConnectDlg();
					mBleService.connect(remote_addr_str);
				} else {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_disconnect_with_car), Toast.LENGTH_SHORT).show();
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"                                                                                                                                                                                                                                  // 找到智能设备服务
					.equals(action)) {
                Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
				mHandler.removeCallbacks(discoverServicesTimeout);
				mHandler.removeCallbacks(connectRunnale);
				if (connectDialog != null && connectDialog.isShowing()) {
					connectDialog.dismiss();
				}
				mConnected = true;
				// updateConnectionState also resets uiType to UI_MAIN and opens the sync dialog;
				// packets 6 and 79 then drive its 4-second timeout.
				updateConnectionState(R.string.connected);
				Toast.makeText(MainActivity.this, getResources().getString(R.string.msg_connected_to_car), Toast.LENGTH_SHORT).show();
				mBleService.saveCarInfo(BLEServiceTpad.VOLTAGE_TYPE_INIT, false);

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				rev_data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_ORIG_DATA");
                Log.e(TAG, "Data = " + BleUtil.bytesToHexString(rev_data));
				// Empty packets are ignored because processData reads data[0] unconditionally.
				if ( rev_data.length > 0  ) {
					if (processData(rev_data)) {
						Log.e(TAG, "Invalid Data");
					} else {
						Log.d(TAG, "Data Process OK");
					}
				}
			}
		}
	};

	/** 处理从蓝牙传过来的原始数据
	 *
	 * @param data  原始数据
	 *
	 * @return  true: 数据无效
	 */
	private boolean processData(byte[] data) {
		// Byte 0 selects the packet type. Bytes 1 to 4 are copied into payload only when the
		// packet has at least 5 bytes; otherwise payload keeps its four zero bytes.
		byte type = data[0];
		byte[] payload = new byte[4];
		if (data.length >= 5) {
			System.arraycopy(data, 1, payload, 0,4);
		}
		switch (type) {
		case 89:																								// car status
            Log.i(TAG,"get car status ok");
			// Types 89, 77, 70, 68, 93, 91 and 86 are replies whose only effect here, besides
			// logging, is removeCallbacks on the service.
			mBleService.removeCallbacks();
			break;
		case 77:																								// bar sensitivity set
            Log.i(TAG,"bar sensitivity set ok");
			mBleService.removeCallbacks();
			break;
		case 6: {																								// firmware version
            Log.i(TAG,"get fw version " + BleUtil.byte2HexStr(payload) + " uiType:" + uiType);
			// Stores the version so a later limit-mode tap can open the speed screen without
			// asking again.
			System.arraycopy(data, 1, fw_version, 0, 4);
			mBleService.removeCallbacks();
			// On the main screen, the version reply is followed by command 78, and the sync
			// timeout is re-armed for another 4 seconds; packet 79 is what closes the dialog with
			// success.
			if (UI_TYPE.UI_MAIN == uiType) {
				mBleService.sendCtlPkt((byte) 78);
				mHandler.removeCallbacks(progressOverRunnale);
				mHandler.postDelayed(progressOverRunnale,4000L);
			} else if (UI_TYPE.UI_SETTING == uiType) {
				if (null != fwCallBack) {
					fwCallBack.on_get_fw_version(data);
				}
			} else if (UI_TYPE.UI_LIMIT_MODE == uiType) {
				mHandler.removeCallbacks(progressOverRunnale);
				dismissProgressDlg(PROGRESS_TYPE.PROGRESS_OK);
			}
			// Only the first version byte is saved, as an unsigned value from 0 to 255.
			mBleService.saveFWInfo(fw_version[0] & 0xff);
			break;
        }
		case 33: {																								// speed
			speed = BleUtil.combineByte_float(payload);
			// updateUI clamps a negative speed to 0 for display, but the cached field keeps its
			// sign.
			updateUI(speed, start_mileage, charge);
			Log.i(TAG,"Speed = " + speed);
			break;
        }
		case 34:																								// charge
			charge = data[1];																				//赋值当前电量
			Log.e(TAG, "Charge = " + charge);
			updateUI(speed, start_mileage, charge);
			break;
		case 36:																								// start mileage
			start_mileage = BleUtil.combineByte_float(payload);
			Log.e(TAG, "  start mileage: " + start_mileage);
			// Subtracts 0.005 and floors at zero; for example, 12.347 becomes 12.342 and prints as
			// 12.34, and 0.004 becomes 0. This updates only the mileage text and the cached field,
			// not the dial.
			if (0.005 > start_mileage) {
				start_mileage = 0;
			}else {
				start_mileage = (float) (start_mileage - 0.005);
			}
			// String.format uses the default locale, which can produce a comma separator;
			// setTravelLife turns it back into a dot.
			setTravelLife(String.format("%.2f", start_mileage));
			break;
		case 37:																								// car error
			Log.e(TAG, "car error = " + data[1]);
			// showErrorInfo maps codes 1 to 11 to messages; any other code passes an empty string
			// to toast.
			showErrorInfo(data[1]);
			break;
		case 35:																								// temperature
			// Each of the four sensor packets updates one cached value and then pushes all four
			// through showCarStatus.
			temperature = BleUtil.combineByte_float(payload);
            Log.e(TAG, "temperature = " + temperature + " carStateCallback: " + carStateCallback);
			showCarStatus();
			break;
		case 83:																								// gesture angle
			gesture_angle = BleUtil.combineByte_float(payload);
            Log.e(TAG, "gesture_angle = " + gesture_angle + " carStateCallback: " + carStateCallback);
			showCarStatus();
			break;
		case 82:																								// battery voltage
			battery_voltage = BleUtil.combineByte_float(payload);
            Log.e(TAG, "battery_voltage = " + battery_voltage + " carStateCallback: " + carStateCallback);
			showCarStatus();
			break;
		case 87:																								// bar voltage
			bar_voltage = BleUtil.combineByte_float(payload);
            Log.e(TAG, "bar_voltage = " + bar_voltage + " carStateCallback: " + carStateCallback);
			showCarStatus();
			break;
		case 73:																								// balance point set
			Toast.makeText(getApplicationContext(), "平衡点设置完毕, 请重启小车", Toast.LENGTH_SHORT).show();
			break;
		case 81:																								// driver mode set
            Log.i(TAG,"driver mode switch set ok");
			break;
		case 70:																								// sport mode set
            Log.i(TAG,"sport mode set ok");
			mBleService.removeCallbacks();
			break;
		case 68:																								// limited speed mode set
            Log.i(TAG,"limit Speed mode set ok");
			mBleService.removeCallbacks();
			break;
			case 79:																							// init info
				// Any init reply clears the service callbacks, but its settings are applied only
				// while the sync dialog is showing; once the 4-second timeout has closed the
				// dialog, the packet is logged as a timeout and dropped.
				mBleService.removeCallbacks();
				if (null != progressDialog && progressDialog.isShowing()) {
					Log.i(TAG,"get init data ok");
					mHandler.removeCallbacks(progressOverRunnale);
					dismissProgressDlg(PROGRESS_TYPE.PROGRESS_OK);
					/*
					* byte1 limited speed, byte2 sport mode, byte3 tail color, byte4 operation bar,
					* byte5 adult-child mode, byte6 angle set, byte7 location
					*/
					if (data.length >= 5) {
						/* save information to flash */
						mBleService.saveCarInfo(BLEServiceTpad.LIMIT_SPEED, "" + data[1]);
						mBleService.saveCarInfo(BLEServiceTpad.SPORT_MODE,  "" + data[2]);
						mBleService.saveCarInfo(BLEServiceTpad.TAIL_COLOR,  "" + data[3]);
						mBleService.saveCarInfo(BLEServiceTpad.OPERATION_BAR,"" + data[4]);
						// Fields depend on length: 5 bytes carry four settings, 7 bytes add bytes
						// 5 and 6, and byte 7 is saved only when the packet is exactly 8 bytes
						// long.
						if (data.length >= 7) {
							mBleService.saveCarInfo(BLEServiceTpad.ADULT_CHILD_MODE, "" + data[5]);
							// Byte 5 also drives the light icon and bigLedValue; values other than
							// 0 or 1 are still saved but leave the icon unchanged.
							if (1 == data[5]) {
								img_led_ctl.setImageResource(R.drawable.big_led_on);
								bigLedValue = 0x01;
							} else if (0 == data[5]) {
								img_led_ctl.setImageResource(R.drawable.big_led_off);
								bigLedValue = 0x00;
							} else {
								Log.d(TAG, "!!!!attion: adult and child switch mode is invalid.");
							}
							mBleService.saveCarInfo(BLEServiceTpad.ANGLE_SET, "" + data[6]);

							if (8 == data.length) {
								mBleService.saveCarInfo(BLEServiceTpad.LOCATION, "" + data[7]);
							}
						}
					} else{
						Log.d(TAG, "init data is invalid.");
					}
				} else{
					Log.i(TAG,"get init data failed, timeout.");
				}
				break;
			case 93:																							// buzzer
				Log.i(TAG,"get buzzer response");
				mBleService.removeCallbacks();
                break;
			case 97:																							// car voltage
                Log.i(TAG,"get car voltage response");
                mBleService.removeCallbacks();
				if (null != limitSpeedCallback) {
					// Byte 1 is widened with its sign, so 0xC8 reaches showVoltage as -56.
					limitSpeedCallback.showVoltage(data[1]);
				}
				break;
			case 91:																							// location
                Log.i(TAG,"get location data ok");
				mBleService.removeCallbacks();
				break;
			case 86:																							// rest angle
                Log.i(TAG,"get rest angle ok");
				mBleService.removeCallbacks();
				break;
			default:
                Log.e(TAG,"UnKnown Data");
				break;
		}
		return false;
	}

	/** 显示汽车数据
	 *
	 */
	public void showCarStatus() {
		// Does nothing until a screen has registered through setCarCallback.
		if (null != carStateCallback) {
			carStateCallback.showMessage(temperature, bar_voltage, gesture_angle, battery_voltage);
		}
	}
	/** 显示汽车错误信息
	 *
	 * @param error 错误信息
	 */
	public void showErrorInfo(byte error) {
        String text = "";
        // Codes 1 to 11 each map to the string resource with the same number; any other value
        // falls through with the empty text.
        switch (error) {
			case 1:
                text = getResources().getString(R.string.tip_error1);
				break;
			case 2:
                text = getResources().getString(R.string.tip_error2);
				break;
			case 3:
                text = getResources().getString(R.string.tip_error3);
				break;
			case 4:
                text = getResources().getString(R.string.tip_error4);
				break;
			case 5:
                text = getResources().getString(R.string.tip_error5);
				break;
			case 6:
                text = getResources().getString(R.string.tip_error6);
				break;
			case 7:
                text = getResources().getString(R.string.tip_error7);
				break;
			case 8:
                text = getResources().getString(R.string.tip_error8);
				break;
            case 9:
                text = getResources().getString(R.string.tip_error9);
                break;
            case 10:
                text = getResources().getString(R.string.tip_error10);
                break;
            case 11:
                text = getResources().getString(R.string.tip_error11);
                break;
        }
        toast(text, 0);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// Returning from the settings or speed screen puts uiType back to UI_MAIN, so a later
		// packet 6 takes the main-screen path.
		uiType = UI_TYPE.UI_MAIN;
		Log.d(TAG, "onResume uiType:" + uiType);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d(TAG, "onBackPressed");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if (mBleService != null) {
			// Clears the service's pending callbacks whenever the screen leaves the foreground,
			// while the link itself stays open.
			mBleService.removeCallbacks();
		}
		Log.e(TAG, "MainActivity Paused");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// The static flag is cleared before teardown, and the receiver is unregistered right
		// after, so the disconnect below no longer reaches this screen's reconnect branch.
		BLEServiceTpad.autoConnectMain = false;
		unregisterReceiver(mGattUpdateReceiver);
		mHandler.removeCallbacks(locationRunnable);
		mHandler.removeCallbacks(connectRunnale);
		mHandler.removeCallbacks(discoverServicesTimeout);
		mHandler.removeCallbacks(progressOverRunnale);
		// A live link is disconnected; otherwise the service is closed, provided it exists.
		if (mConnected){
			mBleService.disconnect();
		}else if (mBleService != null){
			mBleService.close();		
		}
	}

	/**
	 * The speed parameter is clamped only locally. Battery thresholds: above 90 shows 100, above
	 * 70 shows 80, above 50 shows 60, above 30 shows 40, above 8 shows 20, and anything else shows
	 * 0; for example, 65 shows battery_60.
	 */
	private void updateUI(float speed, float startMileage, byte charge){
		if (speed < 0) {
			speed = 0;
		}
		setSpeed(String.format("%.1f", speed));
		setTravelLife(String.format("%.2f", startMileage));
		dashboardView3.setRealTimeValue(speed);
		dashboardView3.invalidate();
		if (charge > 90) {
			battery_remain.setImageResource(R.drawable.battery_100);
		}else if (charge > 70) {
			battery_remain.setImageResource(R.drawable.battery_80);
		}else if (charge > 50) {
			battery_remain.setImageResource(R.drawable.battery_60);
		}else if (charge > 30) {
			battery_remain.setImageResource(R.drawable.battery_40);
		}else if (charge > 8) {
			battery_remain.setImageResource(R.drawable.battery_20);
		}else{
			battery_remain.setImageResource(R.drawable.battery_0);
		}
	}

	/**
	 * @param data 当前速度
	 * @param name 总里程数
	 * @param charge 当前电量
	 */
	private void setData(int data, String name, int charge) {
		// Integer speed variant used only for the first display from onCreate; it clamps negatives
		// and appends ".0" itself instead of formatting.
		if (data < 0) {
			data = 0;
		}
		/* 显示当前速度 */
		setSpeed(data +".0");
		/* 显示总里程数 */
		setTravelLife(name);
		/* dashboardView3 根据改变的速度值改变数据以提高ui显示 */
		dashboardView3.setRealTimeValue(data);
		dashboardView3.invalidate();
	}

	/**
	 * 仪表盘的参数
	 * @param dashboardView3
	 * @return void
	 */
	private void initdashboardView(DashboardView dashboardView3) {
		/*************************************** 自适应圆盘直径 ******************************************/
		dashboardView3.setRadius((int)(Utils.getInstance().getWScale(this, Utils.getInstance().getWidthPixels(getApplicationContext())) * 178));
		dashboardView3.setTextColor(getResources().getColor(android.R.color.white));
		dashboardView3.setStartAngle(150);
		dashboardView3.setSweepAngle(240);
		dashboardView3.setBigSliceCount(10);
		dashboardView3.setHeaderRadius(50);
		dashboardView3.setHeaderTextSize(16);
		dashboardView3.setStripeWidth(20);
		dashboardView3.setPointerRadius(120);
		dashboardView3.setCircleRadius(8);
		dashboardView3.setMaxValue(20);
		dashboardView3.setRealTimeValue(180);
	}

	private void initActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		// Inflated with a null parent; setCustomView below attaches it to the action bar.
		View actionbar_view = LayoutInflater.from(this).inflate(R.layout.actionbar_main, null);				//动态加载自定义的 actionbar布局
		bar_left = (TextView) actionbar_view.findViewById(R.id.bar_left_title);
		bar_left.setOnClickListener(new View.OnClickListener() {							//返回按钮
			public void onClick(View v) {
				finish();
			}
		});
		bar_right = (TextView) actionbar_view.findViewById(R.id.bar_right_title);
		bar_right.setOnClickListener(new View.OnClickListener() {							// 设置
			public void onClick(View v) {
				// Set before leaving, so a firmware reply that arrives while settings is open goes
				// to fwCallBack; the settings screen also gets the cached fw_version array as an
				// extra.
				uiType = UI_TYPE.UI_SETTING;
				Intent settings = new Intent(MainActivity.this, SettingsActivity.class);
				settings.putExtra("DEVICE_NAME", mDeviceName);
				settings.putExtra("DEVICE_ADDRESS", mDeviceAddress);
				settings.putExtra("FW_VERSION", fw_version);
				startActivity(settings);
			}
		});
		getActionBar().setCustomView(actionbar_view);
	}

		/**
		 * 设置速度并且改变速度单位字体大小
		 * 
		 * @param str
		 */
	    private void setSpeed(String str) {
	           	
	        // Replaces a comma separator produced by locale formatting. The number is drawn at 40
	        // dp and km/h at 25 dp; for example, "12.5" gets spans 0 to 4 and 4 to 8 in
	        // "12.5km/h".
	        str = str.replace(",", ".");
	        String str2 = str + "km/h";
	        SpannableString sp = new SpannableString(str2);
	        AbsoluteSizeSpan ass_speed = new AbsoluteSizeSpan(40, true);							//速度字体大小
	        sp.setSpan(ass_speed, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        AbsoluteSizeSpan ass_speed_unit = new AbsoluteSizeSpan(25, true);						//速度单位大小
	        sp.setSpan(ass_speed_unit, str.length(), sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        speed_text.setTextColor(Color.WHITE);
	        speed_text.setText(sp);
	    }

		/**
		 * 设置总里程数字体大小
		 * @param str
		 */
	    private void setTravelLife(String str) {
	    	
	        // Only the number is enlarged to 40 dp; the km suffix appended by concat keeps the
	        // view's own text size.
	        str = str.replace(",", ".");
	        SpannableString sp = new SpannableString(str);
	        AbsoluteSizeSpan ass_speed = new AbsoluteSizeSpan(40, true);
	        sp.setSpan(ass_speed, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        travel_life_text.setText(TextUtils.concat(sp, "km"));
	    }

		@Override
		protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

			// Request code 1 matches the speed screen started from image_switch. The result is
			// the maximum speed the remote screen is given.
			if (1 == requestCode && Activity.RESULT_OK == resultCode) {
				Log.e(TAG,"requestCode = " + requestCode);
				Bundle b = data.getExtras();
				// data is read only for request code 1 with RESULT_OK; getInt returns 0 if the
				// Result key is missing.
				int resultSpeed = b.getInt("Result");
				Log.e(TAG, "MAXSpeed  = " + resultSpeed);
				max_speed = resultSpeed;
			}
		}

			
	@Override
	public void onClick(View v) {
		// Checks run in order: Bluetooth module valid, then link up, then services ready. Each
		// failure returns before the view id is examined, except that the Bluetooth icon still
		// works while disconnected.
		if (!BLEServiceTpad.is_bt_vaild) {
			Toast.makeText(this, "The bluetooth module is invalid.", Toast.LENGTH_SHORT).show();
			return;
		}

		if (mConnected) {
			if (!BLEServiceTpad.mBleReady) {
				Log.d(TAG, "Haven't discover service, please wait.");
				return;
			}
			switch (v.getId()) {																					// 蓝牙控制键
			case R.id.battery_main:
				Log.e("TAG", "battery");
				break;
			case R.id.locker_main:
				Log.e("TAG", "locker");
				new AlertDialogLocker(MainActivity.this, lockerListener).getLockerBuilder().show();
				break;

			case R.id.big_led:
				if(bigLedValue == 0x00){
					bigLedValue = 0x01;
					img_led_ctl.setImageResource(R.drawable.big_led_on);
				}else{
					bigLedValue = 0x00;
					img_led_ctl.setImageResource(R.drawable.big_led_off);
				}
				// Local state and icon change first, then command 80 with the new value goes out
				// through sendCtlPktOnce, so the icon changes without waiting for a reply.
				mBleService.sendCtlPktOnce((byte) 80, bigLedValue);
				break;
			case R.id.bluetooth_main:
                BLEServiceTpad.autoConnectMain = false;
                Log.e(TAG, "manual disconnect remote device");
				// Clearing autoConnectMain first makes the receiver show a toast instead of
				// reconnecting after this disconnect.
				if(BLEServiceTpad.mConnectionState == BluetoothProfile.STATE_CONNECTED){
					mBleService.disconnect();
				}
				break;
			case R.id.image_switch:
				uiType = UI_TYPE.UI_LIMIT_MODE;
				// With no version yet, command 5 is sent and the sync dialog opens; processData
				// closes it when packet 6 arrives in limit mode. With a version, the speed screen
				// opens for request code 1.
				if (0 == fw_version[0]) {
					mBleService.removeCallbacks();
					mBleService.sendCtlPkt((byte) 5);
					initProgressDlg();
				} else{
					Intent speed_intent = new Intent(this, SpeedActivity.class);
					startActivityForResult(speed_intent,1);
				}
				break;
			case R.id.image_web:
				Intent rocker_Intent = new Intent(this, RockerActivity.class);
				rocker_Intent.putExtra("MAX_SPEED", String.valueOf(max_speed));
				startActivity(rocker_Intent);
				break;

			case R.id.person_main:
				Log.e("TAG", "person");
				break;
			} 
		}else{
			// While disconnected, only the Bluetooth icon acts. It re-enables auto reconnect and
			// connects only when the service reports STATE_DISCONNECTED, so a connect already in
			// progress is not started twice.
			if (R.id.bluetooth_main == v.getId()) {
				BLEServiceTpad.autoConnectMain = true;
                Log.d(TAG, "manual connect device. autoConnectMain: " + BLEServiceTpad.autoConnectMain);
				if (BLEServiceTpad.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "start to conect...");
					showConnectDlg();
					mBleService.connect(remote_addr_str);
				} else {
                    Log.d(TAG, "apk is connecting, don't connect again...");
				}
			} else{
				Toast.makeText(this, getResources().getString(R.string.msg_connect_first), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Posts to the UI thread to switch the icon, reset uiType and open or clear the sync dialog;
	 * on disconnect mConnected is already false, so initProgressDlg only closes any open dialog
	 * without a toast.
	 */
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (resourceId == R.string.connected) {
					ble_con.setImageResource(R.drawable.ble_coned);
				}else if (resourceId == R.string.disconnected) {
					ble_con.setImageResource(R.drawable.ble_con);
				}
				uiType = UI_TYPE.UI_MAIN;
				initProgressDlg();
			}
		});
	}

	private void initProgressDlg() {
		// While connected, each call re-arms the 4-second failure timeout and opens a fresh
		// dialog.
		if (mConnected) {
			mHandler.removeCallbacks(progressOverRunnale);
			mHandler.postDelayed(progressOverRunnale,4000L);
			showProgressDlg();
		} else {
			mHandler.removeCallbacks(progressOverRunnale);
			dismissProgressDlg(PROGRESS_TYPE.PROGRESS_NONE);
		}
	}

    /**
     * NONE closes the dialog silently, while FAILED and OK add their own toasts.
     */
    private enum PROGRESS_TYPE{
        PROGRESS_NONE,
        PROGRESS_FAILED,
        PROGRESS_OK
    }

	private void setProgressIndex(int curIndex) {
	}

	private void showProgressDlg(){
        progressDialog = new ProgressDialog(this, R.style.progressDialog);
        progressDialog.setMessage(this.getResources().getString(R.string.tip_sync_info_doing));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
	}

	/**
	 * Cancels and restarts the 20-second timeout and replaces any visible dialog, so repeated
	 * calls leave one dialog and one timer.
	 */
	private void showConnectDlg(){
		mHandler.removeCallbacks(connectRunnale);
		mHandler.postDelayed(connectRunnale, 20000L);
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}
		connectDialog = new ProgressDialog(this, R.style.progressDialog);
		connectDialog.setMessage(this.getResources().getString(R.string.tip_connecting));
		connectDialog.setCanceledOnTouchOutside(false);
		connectDialog.setCancelable(false);
		connectDialog.show();
	}

	private void dismissProgressDlg(PROGRESS_TYPE type) {
		// Does nothing, not even a toast, when no sync dialog is showing, so a timeout that fires
		// after success stays silent.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			if (PROGRESS_TYPE.PROGRESS_FAILED == type){
				Toast.makeText(MainActivity.this, getResources().getString(R.string.tip_sync_info_failed), Toast.LENGTH_SHORT).show();
			}else if (PROGRESS_TYPE.PROGRESS_OK == type) {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.tip_sync_info_ok), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private View.OnTouchListener buzzerListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Only the release is handled: command 92 with 0 follows a long press that sent
			// command 92 with 1.
			if (MotionEvent.ACTION_UP == motionEvent.getAction())
			{
                Log.d(TAG, "== buzzer is up");
				if (buzzerLongFlag) {
                    buzzerLongFlag = false;
                    mBleService.sendCtlPkt((byte) 92, (byte) 0x00);
                }
			}
			return false;
		}
	};

	private AlertDialogLock.AlertListener alertListener = new AlertDialogLock.AlertListener() {
		public void btn_click(boolean flag)		{
			if (flag)
			{
				//校准方法
				mBleService.setGyrosope();
				Log.i(TAG,"校准Step 1");
			}
		}
		@Override
		public void btn_click_car(boolean flag) {					//平衡点确认
			if (flag) {
				//平衡点设置方法
				mBleService.setBalanceEnsure();
				Log.i(TAG,"校准Step 2");
			}
		}
	};


    private AlertDialogLocker.LockerListener lockerListener = new AlertDialogLocker.LockerListener() {
		@Override
		public void lockerListener(boolean flag) {
			int value = 0;
            if (flag) {
                Log.d(TAG, "lock the car now");
				value = 1;
            } else{
				value = 0;
                Log.d(TAG, "Don't lock the car");
            }

            // Sends command 75 with 1 when the dialog confirms locking and 0 otherwise.
            mBleService.sendCtlPkt((byte) 75, (byte)value);
		}
	};

	/**
	 * Static setters: a registered callback stays in place until it is replaced, and passing null
	 * turns the matching updates off.
	 */
	public static void setCarCallback(CarStateCallback carStateCallback1) {
		carStateCallback = carStateCallback1;
	}
	public static void setLimitSpeedCallback(LimitSpeedCallback limitSpeedCallback1) {
		limitSpeedCallback = limitSpeedCallback1;
	}
	public static void setFWCallBack(FWCallBack fwCallBack1) {fwCallBack = fwCallBack1;}

	@Override
	public boolean onLongClick(View v) {
		if (R.id.image_cf == v.getId()) {
            Log.d(TAG, "== buzzer is long pressed.");
			mBleService.sendCtlPkt((byte) 92, (byte)0x01);
			buzzerLongFlag = true;
		}
		// Returns false, so the click handler on image_cf also runs after a long press; onClick
		// has no case for that id.
		return false;
	}

	public interface CarStateCallback {
		/**
		 * Receives all four cached sensor values in the order temperature, bar voltage, gesture
		 * angle, battery voltage.
		 */
		void showMessage(float temperature, float bar_voltage, float gesture_angle, float battery_voltage);
	}

	public interface LimitSpeedCallback {
		void showVoltage(int voltage);
	}

	public interface FWCallBack {
		void on_get_fw_version(byte[] data);
	}

	public void toast(String value) {
		BleUtil.toast(value);
	}

	/**
	 * Both toast overloads delegate to BleUtil; showErrorInfo uses this one with 0 as the second
	 * argument.
	 */
	public void toast(String value, int hightToast) {
		BleUtil.toast(value, hightToast);
	}
}
