/*
 * Lets the user pick a speed-limit level with left and right arrows and sends each choice to the
 * car as control packet 0x43. The firmware version read from the shared service decides how many
 * levels there are and which icons are shown. For old firmware the level count follows a voltage
 * type instead; if unknown, it is requested from the car and arrives later through showVoltage via
 * MainActivity's callback. index selects the entry in speedImg and speedVal and is kept within
 * 0..levels. On back, the chosen value is saved to the service and returned as the Result extra.
 */
package com.ralrirex.app.car.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.R;

public class SpeedActivity extends Activity implements MainActivity.LimitSpeedCallback {

    private final String TAG = "SpeedActivity";

    private ImageView left ;
    private ImageView right ;
    private ImageView speed_view ;
    private TextView barText ;
    private TextView tv_introduction ;
    /**
     * Parallel arrays: entry i gives the icon and the limit value for level i.
     */
    private int[] speedImg = new int[4];
    private byte[] speedVal = new byte[4];

    private BLEServiceTpad mBleService ;

    private int index  = 0 ;
    private static boolean addOne = true ;
    private static boolean subOne = false ;

    private static Handler mhandler = new Handler( );
    private String maxSpeed = "6";

    /**
     * Highest allowed index, not a count: 2 gives three levels and 3 gives four.
     */
    private int levels = 2;

    private ProgressDialog progressDialog = null;

    // 根据固件版本判断是否为新版固件
    private int[] newFw1 = {0x97, 0x98, 0x9b, 0x9c};//新版限速版本0
    private int[] newFw2 = {0x99, 0x9a, 0x9d, 0x9e};//新版限速版本1
    private int newFwState = 0;//固件状态0:老板固件，1：新版限速版本0，2：新版限速版本1
    /**
     * Returns 1 or 2 for the two new-firmware lists and sets levels to 2 or 3 as a side effect;
     * for example 0x99 returns 2 with levels 3. Any other version returns 0 and leaves levels
     * unchanged.
     */
    private int isNewFw(int fwVersion){

        for(int i = 0;i< newFw1.length;i++){
            if(fwVersion == newFw1[i]){
                levels = 2;
                return 1;
            }
        }

        for(int i = 0;i< newFw2.length;i++){
            if(fwVersion == newFw2[i]){
                levels = 3;
                return 2;
            }
        }
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speed) ;

        mBleService = StartUpActivity.mBleServiceTpad;

        // Must run before initView, which picks icons and text from newFwState.
        int fwVer = mBleService.getFWInfo();
        newFwState = isNewFw(fwVer);
        Log.d(TAG,"onCreate fwVer:"+fwVer+" newFwState:"+newFwState);

        initView() ;
        initBar();


        String temp = mBleService.getCarInfo(BLEServiceTpad.LIMIT_SPEED) ;
        if(!temp.equals("")){//如果取得的短期记忆值不为空，就直接显示这个值
            // The saved value is the decimal limit written by initExit, for example "12".
            int speed = Integer.parseInt(temp) ;
            Log.d(TAG, "get limit mode info " + speed) ;

            // Needs speedImg, so this comes after initView. Old firmware's levels come from the
            // voltage type below, which caps the index then.
            if (0 == newFwState) levels = 3;
            index = getIndex(speed) ;
            speed_view.setImageResource(speedImg[index]);
        }
        if(0 == newFwState){//新固件不需要获得电压类型了
            // If no voltage type was ever stored (type 0 and init flag false), the car is asked
            // for one. initSpeedUI still runs at once with the stored type.
            boolean voltageInit = mBleService.getCarInfo(BLEServiceTpad.VOLTAGE_TYPE_INIT,false);
            int voltageType = mBleService.getVoltageInfo(BLEServiceTpad.VOLTAGE_TYPE,0);

            if(voltageType == 0 && voltageInit == false){
                initProgressDlg();
            }
            initSpeedUI(voltageType);
            Log.d(TAG, temp + " index: " + index + " voltageType: " + voltageType+" voltageInit: " + voltageInit);
        }

        // Registers for voltage replies; onDestroy clears this again.
        MainActivity.setLimitSpeedCallback(this);
    }

    // 电压类型未初始化时向车请求电压类型
    private void initProgressDlg(){
        progressDialog = new ProgressDialog(this,R.style.progressDialog);
        progressDialog.setMessage(getResources().getString(R.string.tip_get_voltage));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        // Asks the car for its voltage type; the reply comes later through showVoltage.
        mBleService.sendCtlPkt((byte)0x60);

        // Dismisses the dialog after 4 seconds if no reply came; showVoltage cancels this timer.
        mhandler.postDelayed(progressOverRunnale,4000);

        //not care whether initflag set
        mBleService.saveCarInfo(BLEServiceTpad.VOLTAGE_TYPE_INIT,true);
    }

    private Runnable progressOverRunnale = new Runnable() {
        @Override
        public void run() {

            // progressDialog is assigned in initProgressDlg before this runnable is posted.
            if(progressDialog.isShowing())
                progressDialog.dismiss();

        }
    };

    /**
     * Maps a limit in km/h back to its index, for example 16 → 2; unknown values give 0. The
     * result is capped at levels, so 18 with levels 2 gives 2.
     */
    int getIndex(int speed){
        int index = 0 ;
        switch(speed){
            case 8 :
                index = 0 ;
                break ;
            case 12 :
                index = 1 ;
                break ;

            case 16 :
                index = 2 ;
                break ;
            case 18 :
                index = 3 ;
                break ;
        }

        return index>levels?levels:index;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG,"onResume") ;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.setLimitSpeedCallback(null);
    }

    public void initExit(){
        if(mBleService!=null) {
            // Saved as a decimal string; for example index 1 stores "12", which getIndex turns
            // back into 1 on the next visit.
            mBleService.saveCarInfo(BLEServiceTpad.LIMIT_SPEED, "" + speedVal[index]);
            mBleService.removeCallbacks();
        }

        Intent intent = new Intent();
        // 放入返回值
        intent.putExtra("Result",(int)speedVal[index] );
        setResult(RESULT_OK, intent); //RESULT_OK为Activity系统常量，状态码为-1

    }

    @Override
    public void onBackPressed(){
        Log.i(TAG,"onBackPressed index: "+index+" speed: "+speedVal[index]) ;

        // The result must be set before finish so the caller receives it.
        initExit() ;

        finish();
        super.onBackPressed();
    }

    void initBar(){

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        getActionBar().setDisplayShowCustomEnabled(true);
        View customView =LayoutInflater.from(this).inflate(R.layout.actionbar_layout,null);
        getActionBar().setCustomView(customView);

    }

    void initView() {

        left = (ImageView) findViewById(R.id.left_btn);
        right = (ImageView) findViewById(R.id.right_btn);

        speed_view = (ImageView) findViewById(R.id.speed_set);
        tv_introduction = (TextView)findViewById(R.id.introduction_text);

        speedVal[0] = 0x08;//各档限速值
        speedVal[1] = 0x0c;
        speedVal[2] = 0x10;
        speedVal[3] = 0x12;

        // New firmware uses a different icon set for the same four speedVal bytes; only the image
        // and the introduction text differ.
        if(newFwState > 0 ){//根据固件型号设置限速图标
            speedImg[0] = R.drawable.ten;
            speedImg[1] = R.drawable.fourteen;
            speedImg[2] = R.drawable.eighteen;
            speedImg[3] = R.drawable.twenty;

            if(1 == newFwState)
                tv_introduction.setText(getResources().getString(R.string.msg_limit_speed_new_0));
            else
                tv_introduction.setText(getResources().getString(R.string.msg_limit_speed_new_1));

        }else{
            speedImg[0] = R.drawable.eight;
            speedImg[1] = R.drawable.twelve;
            speedImg[2] = R.drawable.sixteen;
            speedImg[3] = R.drawable.eighteen;

            tv_introduction.setText(getResources().getString(R.string.msg_limit_speed));
        }


        tv_introduction.getPaint().setFakeBoldText(true) ;
        tv_introduction.setTextSize(20);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                index -- ;
                updateUI() ;
            }
        }) ;

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                index ++ ;
                updateUI() ;
            }

        });
    }

    private void updateUI(){
        // An arrow press that goes out of range is clamped and nothing else happens, so pressing
        // right at the top level sends no packet and keeps the icon.
        if(index > levels)
            index = levels;
        else if(index < 0 )
            index = 0 ;
        else{
            speed_view.setImageResource(speedImg[index]);
            // Sends the raw limit byte; for example index 2 sends 0x10 (16).
            mBleService.sendCtlPkt((byte)0x43,speedVal[index]) ;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                Log.d(TAG, "go back to main UI1");
                // Unlike back, this path finishes without calling initExit.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    //for limit speed
    public void showVoltage(int voltage){
        // Cancels the pending 4-second timeout before dismissing the dialog here.
        mhandler.removeCallbacks(progressOverRunnale);
        if(null != progressDialog && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        //set init flag
        mBleService.saveCarInfo(BLEServiceTpad.VOLTAGE_TYPE_INIT,true);
        //set pre value
        mBleService.saveVoltageInfo(BLEServiceTpad.VOLTAGE_TYPE,voltage);

        initSpeedUI(voltage);
    }

    private void initSpeedUI(int voltageType){

        // Voltage type 2 allows all four levels. Any other type allows three and pulls index down
        // to 2 if it was 3.
        if(2 == voltageType){
            levels = 3;
            tv_introduction.setText(getResources().getString(R.string.msg_limit_speed));
        }else{
            levels = 2;
            tv_introduction.setText(getResources().getString(R.string.msg_limit_speed_0));
            if(index > levels)
                index = levels;
        }
        // Redraws the icon because levels or index may have changed.
        speed_view.setImageResource(speedImg[index]);
    }
}
