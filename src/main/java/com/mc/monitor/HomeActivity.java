/*
 * Shows the signed-in user's monitored devices, one ViewPager page per device, with a header, a
 * horizontal indicator strip and a row of action buttons. HttpConn posts to the device-list
 * service, parses the JSON into DeviceBean objects in `list`, then sends message 1 to the Handler,
 * which rebuilds every page through initDeviceView and refreshes the header through
 * changeSelectShow. The field `currentIndex` ties the shown page, the indicator strip and the
 * buttons together, and every button that opens another screen reads its extras from
 * list.get(currentIndex). When StaticMember.NORMAL_FLAG is 0, onCreate opens WelcomeActivity and
 * skips init, so listeners, adapters, the handler and the first request are set up only otherwise.
 * Reloads come from the refresh button, a RefreshDeviceEvent on EventBus, or refreshData posting
 * message 3; init also registers a JPush tag and runs a silent update check.
 */
package com.mc.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.mc.monitor.adapter.DeviceIndicatorListAdapter;
import com.mc.monitor.bean.DeviceBean;
import com.mc.monitor.bean.ValueBean;
import com.mc.monitor.bean.ValueTextBean;
import com.mc.monitor.event.NormalEvent;
import com.mc.monitor.event.RefreshDeviceEvent;
import com.mc.util.ApkDownLoad;
import com.mc.util.ApplicationList;
import com.mc.util.EnumUtil;
import com.mc.util.HorizontalListView;
import com.mc.util.StaticMember;
import com.mc.utils.Dialog.OkCancelDialog;
import com.mc.utils.Dialog.SingleButtonDialog;
import com.mc.utils.Http.HttpRequest;
import com.mc.utils.Http.HttpRequestCallback;
import com.mc.utils.System.MPackageInfo;
import com.mc.utils.seekarc.SeekArc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the header and bottom buttons, and its own item
 * listener for the indicator strip, so both dispatch by view id or position in this class.
 */
public class HomeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView deviceStateImage;
    private ImageButton addBtn;
    private ImageButton userCenterBtn;
    private ImageButton leftSwitchBtn;
    private ImageButton rightSwitchBtn;
    private ImageButton refreshBtn;
    private ImageButton passCodeBtn;
    private Button detailInfoBtn;
    private Button settingBtn;
    private Button warningBtn;
    private Button monthReportBtn;
    private Button deviceStartBtn;
    private Button helpBtn;
    /**
     * Set to the newest instance in onCreate; it is public and static so code outside this class
     * can reach methods such as refreshData or getDeviceList.
     */
    public static HomeActivity instance = null;
    /**
     * Toggled by onResume and onPause, so it is true only while this screen is in the foreground.
     */
    public static boolean isForeground = true;
    private TextView deviceName;
    private HorizontalListView indicatorListView;
    private Dialog dialog;
    private DeviceIndicatorListAdapter adapter;
    private Context context;
    private ViewPager viewPager;
    /**
     * Holds one inflated page per device, in the same order as `list`, so a pager position is also
     * a device index. initDeviceView rebuilds it, and ViewPagerAdapter holds this same list
     * object.
     */
    private List<View> viewList = new ArrayList<View>();
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Index into `list` of the device on screen. onPageSelected sets it, and the left and right
     * switch buttons move it one step at a time.
     */
    private int currentIndex;
    private Handler handler;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 makes
     * the first press always show the toast.
     */
    private long exitTime = 0;
    /**
     * Device beans from the last successful HttpConn response. The list is cleared and refilled in
     * place, and DeviceIndicatorListAdapter gets this same object, so notifyDataSetChanged shows
     * the new contents.
     */
    private List<DeviceBean> list = new ArrayList<DeviceBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_home_layout);
        // Adds this activity to the ApplicationList registry.
        ApplicationList.getInstance().addActivity(this);
        instance = this;
        context = this;
        // Registering before any request is made lets onEvent receive refresh events at once;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);//注册EventBus事件
        // findView runs on both branches below, so the view fields are never null after onCreate,
        // even when init is skipped.
        findView();
        // A flag of 0 sends the user to WelcomeActivity and leaves this screen without listeners,
        // adapters or a handler.
        if (StaticMember.NORMAL_FLAG == 0) {
            Intent intent = new Intent();
            intent.setClass(context, WelcomeActivity.class);
            startActivity(intent);
        } else {
            init();
        }
    }

    private void findView() {
        deviceStateImage = (ImageView) findViewById(R.id.device_state_image);
        deviceName = (TextView) findViewById(R.id.device_name_text);
        addBtn = (ImageButton) findViewById(R.id.add_device_btn);
        userCenterBtn = (ImageButton) findViewById(R.id.user_center_btn);
        leftSwitchBtn = (ImageButton) findViewById(R.id.left_switch_btn);
        rightSwitchBtn = (ImageButton) findViewById(R.id.right_switch_btn);
        indicatorListView = (HorizontalListView) findViewById(R.id.indicator_list_view);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        detailInfoBtn = (Button) findViewById(R.id.detail_info_btn);
        settingBtn = (Button) findViewById(R.id.setting_btn);
        warningBtn = (Button) findViewById(R.id.warning_btn);
        monthReportBtn = (Button) findViewById(R.id.month_report_btn);
        deviceStartBtn = (Button) findViewById(R.id.device_start_btn);
        helpBtn = (Button) findViewById(R.id.help_btn);
        refreshBtn = (ImageButton) findViewById(R.id.refresh_btn);
        passCodeBtn = (ImageButton) findViewById(R.id.pass_code_btn);
    }

    /**
     * Wires every button and list, then starts the first load. Both adapters must exist before
     * HttpConn runs, because its callback fills `list` and the handler then notifies them.
     */
    private void init() {
        addBtn.setOnClickListener(this);
        userCenterBtn.setOnClickListener(this);
        leftSwitchBtn.setOnClickListener(this);
        rightSwitchBtn.setOnClickListener(this);
        detailInfoBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);
        warningBtn.setOnClickListener(this);
        monthReportBtn.setOnClickListener(this);
        deviceStartBtn.setOnClickListener(this);
        helpBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        passCodeBtn.setOnClickListener(this);
        viewPagerAdapter = new ViewPagerAdapter(viewList);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPagerPageChangeListener());
        adapter = new DeviceIndicatorListAdapter(context, list);
        indicatorListView.setAdapter(adapter);
        indicatorListView.setOnItemClickListener(this);
        // The handler comes from the no-argument constructor, so it is bound to the looper of the
        // thread that runs init, the main thread here. Every message it handles therefore touches
        // views on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 means new data is in `list` and the pages must be rebuilt, message 3
                // asks for a reload without the loading flag, and message 2 does nothing.
                switch (msg.what) {
                    case 1:
                        initDeviceView();
                        // Reapplies the header for the index that was selected before the rebuild,
                        // since rebuilding the pages does not fire onPageSelected.
                        changeSelectShow(currentIndex);
                        break;
                    case 2:
                        break;
                    case 3:
                        HttpConn(false);
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // JPush must be initialised before setPushTag sends the tag.
        JPushInterface.init(getApplicationContext());
        setPushTag();
        // Passing isBack true keeps the update check quiet: no failure toasts and no "already
        // latest" dialog, only the prompt when a newer version exists.
        doUpdate(context, true);
        // Passes false as the last argument of postForJSON; the refresh button and refresh events
        // pass true.
        HttpConn(false);
    }

    //初始化控件，每个界面都生成一个
    private void initDeviceView() {
        // Clearing first keeps viewList exactly as long as `list`, so page i always belongs to
        // device i.
        viewList.clear();
        for (int i = 0; i < list.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.home_monitor_info_item, null);
            final SeekArc mSeekArc = (SeekArc) view.findViewById(R.id.seekArc);
            final Button leftSetBtn = (Button) view.findViewById(R.id.device_set_left_btn);
            final Button rightSetBtn = (Button) view.findViewById(R.id.device_set_right_btn);
            TextView mSeekArcProgress = (TextView) view.findViewById(R.id.seekArcProgress);
            // Stays 0 when the digit is not numeric. HttpConn can store a text value cut to three
            // characters plus "...", and that text is not numeric.
            double currentValue = 0;
            try {
                currentValue = Double.parseDouble(list.get(i).getDigit());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The first two entries of rangeList are treated as the two bounds, in either order,
            // and the first entry's step sets the arc resolution.
            List<ValueBean> rangeList = list.get(i).getRangeList();
            double max = 0;
            double min = 0;
            String currentValueStr = "";
            if (rangeList.size() != 0) {
                // For example, entries of 30 and 10 give min 10 and max 30; entries of 10 and 30
                // give the same result.
                if (rangeList.get(0).getValue() > rangeList.get(1).getValue()) {
                    min = rangeList.get(1).getValue();
                    max = rangeList.get(0).getValue();
                } else {
                    min = rangeList.get(0).getValue();
                    max = rangeList.get(1).getValue();
                }
                try {
                    currentValue = Double.parseDouble(list.get(i).getDigit());
                    // At either bound, a non-empty setValueText replaces the number, so a preset
                    // label can show instead of a reading.
                    if (currentValue == max || currentValue == min) {//判断当前值是否等于最大值或最小值
                        if (!list.get(i).getCurrentDigitText().equals("")) {//判断是否存在值名称
                            currentValueStr = list.get(i).getCurrentDigitText();
                        } else {
                            currentValueStr = currentValue + list.get(i).getUnit();
                        }
                    } else {
                        currentValueStr = currentValue + list.get(i).getUnit();
                    }
                } catch (Exception ex) {
                    currentValue = min;
                    currentValueStr = min + list.get(i).getUnit();
                }
                // The arc's maximum counts steps, not raw units. With min 10, max 30 and step 0.5
                // it is 40, and a current value of 20 gives progress (20 − 10) / 0.5 = 20, half
                // the arc.
                mSeekArc.setMax((int) ((max - min) / rangeList.get(0).getStep()));
                // For a device whose system state is stop, the progress is set to min cast to int
                // instead of the step count.
                if (list.get(i).getSysState() == EnumUtil.systemState.stop.ordinal()) {
                    mSeekArc.setProgress((int) min);
                } else {
                    mSeekArc.setProgress((int) ((currentValue - min) / rangeList.get(0).getStep()));
                }

            } else {
                // With no range entries, min is still 0, so both the maximum and the progress
                // become 0.
                mSeekArc.setMax((int) min);
                mSeekArc.setProgress((int) min);
            }
            // The centre label follows a fixed priority: offline first, then stopped, and only
            // otherwise the value string built above.
            if (list.get(i).getState() == EnumUtil.deviceState.offline.ordinal()) {
                mSeekArcProgress.setText("离线");
            } else {
                if (list.get(i).getSysState() == EnumUtil.systemState.stop.ordinal()) {
                    mSeekArcProgress.setText("关机");
                } else {
                    mSeekArcProgress.setText(currentValueStr);
                }
            }
            // The arc is drawn as a full 360° ring with its thumb fully transparent, so it reads
            // as a gauge, not a slider.
            mSeekArc.setSweepAngle(360);
            mSeekArc.setTouchInSide(false);
            mSeekArc.setStartAngle(0);
            mSeekArc.setArcRotation(180);
            mSeekArc.setArcWidth(20);
            mSeekArc.setProgressWidth(20);
            mSeekArc.setClockwise(true);
            mSeekArc.setThumbAlpha(0);
            mSeekArc.postInvalidate();
            // Returning true consumes every touch, so the user can never drag the arc; it only
            // displays progress.
            mSeekArc.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    return true;
                }
            });
            // Button labels follow the mode type. Single-value shows one "set value" button,
            // range-value shows max and min limit buttons, and mode-value hides both. Any other
            // mode type keeps the layout's defaults.
            if (list.get(i).getModeType() == EnumUtil.modeType.singleValue.ordinal()) {
                leftSetBtn.setText(getResources().getString(R.string.set_value));
                rightSetBtn.setVisibility(View.GONE);
            } else if (list.get(i).getModeType() == EnumUtil.modeType.rangeValue.ordinal()) {
                leftSetBtn.setText(getResources().getString(R.string.max_limit));
                rightSetBtn.setText(getResources().getString(R.string.min_limit));
            } else if (list.get(i).getModeType() == EnumUtil.modeType.modeValue.ordinal()) {
                leftSetBtn.setVisibility(View.GONE);
                rightSetBtn.setVisibility(View.GONE);
            }
            // Captured once per page when it is built; only the offline state disables the set
            // buttons, and any other state counts as enabled.
            final boolean isEnable;
            if (list.get(i).getState() == EnumUtil.deviceState.normal.ordinal()) {
                isEnable = true;
            } else if (list.get(i).getState() == EnumUtil.deviceState.warning.ordinal()) {
                isEnable = true;
            } else if (list.get(i).getState() == EnumUtil.deviceState.offline.ordinal()) {
                isEnable = false;
            } else {
                isEnable = true;
            }
            // The click reads list.get(currentIndex), not the loop's i, so it uses the device
            // selected at click time. That is the device of the visible page that holds the
            // button.
            leftSetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!isEnable) {
                        Toast.makeText(context, context.getResources().getString(R.string.device_offline_setting_text), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A device with no range entries has no protocol to control, so it gets a
                    // toast instead of the control screen.
                    if (list.get(currentIndex).getRangeList().size() == 0) {
                        Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // In range mode, setValue holds "low~high" and cmdList holds "lowCmd,highCmd".
                    // This left (max) button sends element 1 of both: for "18~26" it passes
                    // setValue "26" and setValueText "26" plus the unit.
                    if (list.get(currentIndex).getModeType() == EnumUtil.modeType.rangeValue.ordinal()) {
                        String[] digitArray = list.get(currentIndex).getCurrentDigit().split("~");
                        String[] cmdArray = list.get(currentIndex).getCmd().split(",");
                        Intent intent = new Intent();
                        intent.setClass(context, DeviceControlActivity.class);
                        intent.putExtra("rangeList", (Serializable) list.get(currentIndex).getRangeList());
                        intent.putExtra("modeType", list.get(currentIndex).getModeType());
                        intent.putExtra("unit", list.get(currentIndex).getUnit());
                        intent.putExtra("unitName", list.get(currentIndex).getUnitName());
                        intent.putExtra("setupId", list.get(currentIndex).getDigitId());
                        intent.putExtra("cmd", cmdArray[1]);
                        intent.putExtra("valueTextList", (Serializable) list.get(currentIndex).getValueTextList());
                        intent.putExtra("deviceId", list.get(currentIndex).getId());
                        intent.putExtra("sid", list.get(currentIndex).getSid());
                        intent.putExtra("controllerId", list.get(currentIndex).getControllerId());
                        intent.putExtra("settingName", list.get(currentIndex).getUnitName());
                        intent.putExtra("setValue", digitArray[1]);
                        intent.putExtra("setValueText", digitArray[1] + list.get(currentIndex).getUnit());
                        intent.putExtra("deviceName", list.get(currentIndex).getName());
                        // The index extra is one-based, so the first device is sent as 1.
                        intent.putExtra("index", currentIndex + 1);
                        context.startActivity(intent);
                    } else {
                        // For single and mode values, the current setting is parsed as a double,
                        // or left at 0 if that fails, so "25" is passed as setValue "25.0". The
                        // whole cmdList string goes through unsplit.
                        double setValueText = 0;
                        try {
                            setValueText = Double.parseDouble(list.get(currentIndex).getCurrentDigit());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Intent intent = new Intent();
                        intent.setClass(context, DeviceControlActivity.class);
                        intent.putExtra("rangeList", (Serializable) list.get(currentIndex).getRangeList());
                        intent.putExtra("modeType", list.get(currentIndex).getModeType());
                        intent.putExtra("unit", list.get(currentIndex).getUnit());
                        intent.putExtra("unitName", list.get(currentIndex).getUnitName());
                        intent.putExtra("setupId", list.get(currentIndex).getDigitId());
                        intent.putExtra("cmd", list.get(currentIndex).getCmd());
                        intent.putExtra("valueTextList", (Serializable) list.get(currentIndex).getValueTextList());
                        intent.putExtra("deviceId", list.get(currentIndex).getId());
                        intent.putExtra("sid", list.get(currentIndex).getSid());
                        intent.putExtra("controllerId", list.get(currentIndex).getControllerId());
                        intent.putExtra("settingName", list.get(currentIndex).getUnitName());
                        intent.putExtra("setValue", setValueText + "");
                        intent.putExtra("setValueText", setValueText + list.get(currentIndex).getUnit());
                        intent.putExtra("deviceName", list.get(currentIndex).getName());
                        intent.putExtra("index", currentIndex + 1);
                        context.startActivity(intent);
                    }
                }
            });
            // The right (min) button only acts in range mode and sends element 0 of the split
            // setValue and cmdList, i.e. the lower limit and its command. In the other modes a
            // click passes the checks and then does nothing.
            rightSetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!isEnable) {
                        Toast.makeText(context, context.getResources().getString(R.string.device_offline_setting_text), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (list.get(currentIndex).getRangeList().size() == 0) {
                        Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (list.get(currentIndex).getModeType() == EnumUtil.modeType.rangeValue.ordinal()) {
                        String[] digitArray = list.get(currentIndex).getCurrentDigit().split("~");
                        String[] cmdArray = list.get(currentIndex).getCmd().split(",");
                        Intent intent = new Intent();
                        intent.setClass(context, DeviceControlActivity.class);
                        intent.putExtra("rangeList", (Serializable) list.get(currentIndex).getRangeList());
                        intent.putExtra("modeType", list.get(currentIndex).getModeType());
                        intent.putExtra("unit", list.get(currentIndex).getUnit());
                        intent.putExtra("unitName", list.get(currentIndex).getUnitName());
                        intent.putExtra("setupId", list.get(currentIndex).getDigitId());
                        intent.putExtra("cmd", cmdArray[0]);
                        intent.putExtra("valueTextList", (Serializable) list.get(currentIndex).getValueTextList());
                        intent.putExtra("deviceId", list.get(currentIndex).getId());
                        intent.putExtra("sid", list.get(currentIndex).getSid());
                        intent.putExtra("controllerId", list.get(currentIndex).getControllerId());
                        intent.putExtra("settingName", list.get(currentIndex).getUnitName());
                        intent.putExtra("setValue", digitArray[0]);
                        intent.putExtra("setValueText", digitArray[0] + list.get(currentIndex).getUnit());
                        intent.putExtra("deviceName", list.get(currentIndex).getName());
                        intent.putExtra("index", currentIndex + 1);
                        context.startActivity(intent);
                    }
                }
            });
            // Pages are added in device order, which keeps pager positions and `list` indexes
            // aligned.
            viewList.add(view);
        }
        // ViewPagerAdapter returns POSITION_NONE for every item, so this notify makes the pager
        // drop its old pages and load the new views. The indicator adapter redraws from the
        // refilled `list`.
        viewPagerAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // One Intent is built up front, and each case sets its target class and extras before
        // starting it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.refresh_btn:
                // A manual refresh passes true as the request's flag.
                HttpConn(true);
                break;
            case R.id.detail_info_btn:
                if (list.size() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.no_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (list.get(currentIndex).getRangeList().size() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(context, DeviceDetailGroupActivity.class);
                intent.putExtra("deviceId", list.get(currentIndex).getId());
                intent.putExtra("deviceName", list.get(currentIndex).getName());
                intent.putExtra("sid", list.get(currentIndex).getSid());
                intent.putExtra("moduleId", list.get(currentIndex).getModuleId());
                intent.putExtra("index", currentIndex + 1);
                startActivity(intent);
                break;
            case R.id.setting_btn:
                if (list.size() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.no_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (list.get(currentIndex).getRangeList().size() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(context, SettingGroupActivity.class);
                intent.putExtra("deviceId", list.get(currentIndex).getId());
                intent.putExtra("deviceName", list.get(currentIndex).getName());
                intent.putExtra("sid", list.get(currentIndex).getSid());
                intent.putExtra("moduleId", list.get(currentIndex).getModuleId());
                intent.putExtra("controllerId", list.get(currentIndex).getControllerId());
                intent.putExtra("index", currentIndex + 1);
                intent.putExtra("state", list.get(currentIndex).getState());
                startActivity(intent);
                break;
            case R.id.warning_btn:
                if (list.size() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.no_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (list.get(currentIndex).getRangeList().size() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(context, WarningActivity.class);
                intent.putExtra("sid", list.get(currentIndex).getSid());
                intent.putExtra("moduleId", list.get(currentIndex).getModuleId());
                intent.putExtra("deviceId", list.get(currentIndex).getId());
                intent.putExtra("deviceName", list.get(currentIndex).getName());
                intent.putExtra("index", currentIndex + 1);
                startActivity(intent);
                break;
            case R.id.device_start_btn:
                if (list.size() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.no_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (list.get(currentIndex).getRangeList().size() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(context, DeviceStartActivity.class);
                // The start screen gets the system state plus the on and off values and the start
                // command, so it can switch the device either way.
                intent.putExtra("state", list.get(currentIndex).getSysState());
                intent.putExtra("deviceId", list.get(currentIndex).getId());
                intent.putExtra("sid", list.get(currentIndex).getSid());
                intent.putExtra("cmd", list.get(currentIndex).getStartCmd());
                intent.putExtra("controllerId", list.get(currentIndex).getControllerId());
                intent.putExtra("digitId", list.get(currentIndex).getDigitId());
                intent.putExtra("on", list.get(currentIndex).getStartOn());
                intent.putExtra("off", list.get(currentIndex).getStartOff());
                intent.putExtra("modeType", list.get(currentIndex).getModeType());
                startActivity(intent);
                break;
            case R.id.user_center_btn:
                intent.setClass(context, UserCenterActivity.class);
                startActivity(intent);
                break;
            case R.id.add_device_btn:
                intent.setClass(context, AddMonitorActivity.class);
                // Opens the add screen with extras from=2 and action=0.
                intent.putExtra("from", 2);
                intent.putExtra("action", 0);
                startActivity(intent);
                break;
            case R.id.pass_code_btn:
                if (list.size() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.no_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (list.get(currentIndex).getRangeList().size() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shows the device's pwPass string from the last response in a dialog.
                showPassCodeDialog(list.get(currentIndex).getPassCode());
                break;
            case R.id.left_switch_btn:
                // Both switch buttons stay within 0 and list.size() − 1. setCurrentItem also fires
                // onPageSelected, which refreshes the header and the indicator strip.
                if (currentIndex > 0) {
                    currentIndex--;
                    viewPager.setCurrentItem(currentIndex);
                }
                break;
            case R.id.right_switch_btn:
                if (currentIndex < list.size() - 1) {
                    currentIndex++;
                    viewPager.setCurrentItem(currentIndex);
                }
                break;
            case R.id.month_report_btn:
                if (list.size() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.no_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (list.get(currentIndex).getRangeList().size() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(context, MonthReportActivity.class);
                intent.putExtra("sid", list.get(currentIndex).getSid());
                intent.putExtra("moduleId", list.get(currentIndex).getModuleId());
                intent.putExtra("deviceId", list.get(currentIndex).getId());
                intent.putExtra("deviceName", list.get(currentIndex).getName());
                intent.putExtra("index", currentIndex + 1);
                startActivity(intent);
                break;
            case R.id.help_btn:
                if (list.size() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.no_device_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (list.get(currentIndex).getRangeList().size() == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.no_protocol), Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.setClass(context, HelpCenterActivity.class);
                intent.putExtra("deviceId", list.get(currentIndex).getId());
                intent.putExtra("deviceName", list.get(currentIndex).getName());
                intent.putExtra("sid", list.get(currentIndex).getSid());
                intent.putExtra("moduleId", list.get(currentIndex).getModuleId());
                intent.putExtra("index", currentIndex + 1);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    //数据请求
    public void HttpConn(boolean isShow) {
        // The callback treats a null result as a failed request. Only code 1 replaces the device
        // list; any other code only shows get_data_fail_text, and a parse exception shows the
        // generic failure toast.
        HttpRequest request = new HttpRequest(context, new HttpRequestCallback<String>() {
            @Override
            public void onResult(String result) {
                if (result == null) {
                    Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    int resultCode = json.getInt("code");
                    if (resultCode == 1) {
                        // The list is cleared only after code 1 is confirmed, so an error code
                        // leaves the previous devices on screen.
                        list.clear();
                        JSONArray jarray = json.getJSONArray("deviceList");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jobj = jarray.getJSONObject(i);
                            DeviceBean bean = new DeviceBean();
                            bean.setId(jobj.getInt("deviceId"));
                            bean.setName(jobj.getString("deviceName"));
                            try {
                                // Numeric values go through a double, so "25" is stored as "25.0".
                                // A non-numeric value longer than three characters is cut to three
                                // plus "...", e.g. "Running" becomes "Run...".
                                double value = Double.parseDouble(jobj.getString("value"));
                                bean.setDigit(value + "");
                            } catch (Exception e) {
                                String value = jobj.getString("value");
                                if (value.length() > 3) {
                                    bean.setDigit(value.substring(0, 3) + "...");
                                } else {
                                    bean.setDigit(value);
                                }
                            }
                            // Kept as raw strings because range mode puts "low~high" here, which
                            // the set buttons split on "~".
                            bean.setCurrentDigit(jobj.getString("setValue"));
                            bean.setCurrentDigitText(jobj.getString("setValueText"));

                            bean.setImageUrl(jobj.getString("deviceImgUrl"));
                            bean.setState(jobj.getInt("status"));
                            bean.setSetupCount(jobj.getInt("setupCount"));
                            bean.setUnit(jobj.getString("unit"));
                            bean.setUnitName(jobj.getString("name"));
                            bean.setMonitorType(jobj.getInt("monitorType"));
                            bean.setIsShowPower(jobj.getInt("isShowPower"));
                            bean.setSysState(jobj.getInt("sysStatusValue"));
                            bean.setDigitId(jobj.getInt("id"));
                            bean.setSid(jobj.getString("sid"));
                            bean.setStartOn(jobj.getInt("on"));
                            bean.setStartOff(jobj.getInt("off"));
                            bean.setStartCmd(jobj.getString("cmd"));
                            bean.setModuleId(jobj.getInt("moduleId"));
                            bean.setControllerId(jobj.getInt("controllerId"));
                            bean.setModeType(jobj.getInt("modeType"));
                            // A comma-separated command list; range mode splits it on "," and
                            // takes one command per limit.
                            bean.setCmd(jobj.getString("cmdList"));
                            // Each range entry carries a name, a value and a step; initDeviceView
                            // reads the first two entries as the bounds.
                            JSONArray rangeJarray = jobj.getJSONArray("rangeList");
                            List<ValueBean> valueList = new ArrayList<ValueBean>();
                            for (int j = 0; j < rangeJarray.length(); j++) {
                                JSONObject valueJson = rangeJarray.getJSONObject(j);
                                ValueBean valueBean = new ValueBean();
                                valueBean.setName(valueJson.getString("name"));
                                valueBean.setValue(valueJson.getDouble("value"));
                                valueBean.setStep(valueJson.getDouble("step"));
                                valueList.add(valueBean);
                            }
                            bean.setRangeList(valueList);
                            JSONArray valueTextJarray = jobj.getJSONArray("valueTextList");
                            List<ValueTextBean> valueTextList = new ArrayList<ValueTextBean>();
                            for (int j = 0; j < valueTextJarray.length(); j++) {
                                JSONObject valueTextJson = valueTextJarray.getJSONObject(j);
                                ValueTextBean valueTextBean = new ValueTextBean();
                                valueTextBean.setId(valueTextJson.getInt("id"));
                                valueTextBean.setValue(valueTextJson.getString("value"));
                                valueTextList.add(valueTextBean);
                            }
                            bean.setValueTextList(valueTextList);
                            bean.setPassCode(jobj.getString("pwPass"));
                            list.add(bean);
                        }
                        // The rebuild is handed to the handler as message 1, so initDeviceView
                        // runs on the thread the handler was created on.
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.get_data_fail_text),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
        // Sends the static user id with an empty keyword, and passes isShow through as the last
        // argument.
        request.postForJSON("http://monitor.example:5017//tools/Device/DeviceShowListV2.ashx", new String[]{"userId", "keyword"},
                new String[]{StaticMember.userId + "", ""}, isShow);
    }

    //改变选中状态下的显示
    public void changeSelectShow(int i) {
        // Does nothing on an empty list. A device state other than normal, warning or offline
        // keeps the previous icon.
        if (list.size() != 0) {
            deviceName.setText(list.get(i).getName());
            if (list.get(i).getState() == EnumUtil.deviceState.normal.ordinal()) {
                deviceStateImage.setImageResource(R.drawable.device_state_online_icon);
            } else if (list.get(i).getState() == EnumUtil.deviceState.warning.ordinal()) {
                deviceStateImage.setImageResource(R.drawable.device_state_warning);
            } else if (list.get(i).getState() == EnumUtil.deviceState.offline.ordinal()) {
                deviceStateImage.setImageResource(R.drawable.device_state_offline_icon);
            }
            // A device with no setup items has its setting button disabled, and the button stays
            // clickable again only when setupCount is non-zero.
            if (list.get(i).getSetupCount() == 0) {
                settingBtn.setEnabled(false);
            } else {
                settingBtn.setEnabled(true);
            }
            // Only isShowPower == 1 enables the start button with the selector background; any
            // other value disables it and swaps in the disabled background.
            if (list.get(i).getIsShowPower() == 1) {
                deviceStartBtn.setEnabled(true);
                deviceStartBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.device_detail_btn_selector));
            } else {
                deviceStartBtn.setEnabled(false);
                deviceStartBtn.setBackgroundResource(R.drawable.bottom_btn_disable_bg);
            }
        }
    }

    public void changeUnselectShow(int i) {
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 64 dp at density 2.0 gives 128 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
        viewPager.setCurrentItem(i);
    }

    /**
     * Builds an empty AlertDialog with the TYPE_SYSTEM_ALERT window type and then fills it with
     * the pass-code layout. The field `dialog` holds the newest one so the confirm button can
     * dismiss it.
     */
    public void showPassCodeDialog(String tiptTxt) {
        dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        Window window = dialog.getWindow();
        // 注意先 show dialog后才能设置布局，否则不起作用
        window.setContentView(R.layout.pass_code_dialog);
        TextView tipText = (TextView) window.findViewById(R.id.pass_code_text);
        tipText.setText(tiptTxt);
        Button confirmBtn = (Button) window.findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back must be pressed twice within 2000 ms. The first press shows exit_text and records
        // the time; the second sends the task to the background with moveTaskToBack instead of
        // finishing the activity.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit_text), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Sends a single tag, StaticMember.pushTag, to JPush. The callback only logs the result: the
     * listed response codes get a message, and any other code is logged only as its number.
     */
    private void setPushTag() {
        Set<String> tagSet = new HashSet<String>();
        tagSet.add(StaticMember.pushTag);
        JPushInterface.setTags(context, tagSet, new TagAliasCallback() {

            @Override
            public void gotResult(int responseCode, String arg1, Set<String> arg2) {
                Log.e("responseCode", responseCode + "");
                switch (responseCode) {
                    case 0:
                        Log.e("tagResult", "设置成功");
                        // 成功
                        break;
                    case 6001:
                        Log.e("tagResult", "无效的设置，tag/alias 不应参数都为 null");
                        break;
                    case 6002:
                        Log.e("tagResult", "设置超时");
                        break;
                    case 6005:
                        Log.e("tagResult", "某一个 tag 字符串不合法");
                        break;
                    case 6008:
                        Log.e("tagResult", "tag/alias 超出总长度限制");
                        break;
                    case 6011:
                        Log.e("tagResult", "10s内设置tag或alias大于10次");
                        break;
                }

            }
        });
    }

    //检测更新，并下载
    public static void doUpdate(final Context context, final boolean isBack) {
        HttpRequest request = new HttpRequest(context, new HttpRequestCallback<String>() {

            @Override
            public void onResult(String result) {
                if (result == null) {
                    if (!isBack) {
                        Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                try {
                    final JSONObject jobj = new JSONObject(result);
                    int resultCode = jobj.getInt("code");
                    if (resultCode != 0) {
                        // An empty versionCode counts as 0, which can never be newer than a
                        // positive installed code.
                        String newCodeStr = jobj.getString("versionCode");
                        double newCode = 0;
                        if (!newCodeStr.equals("")) {
                            newCode = Double.parseDouble(newCodeStr);
                        }
                        MPackageInfo packageInfo = new MPackageInfo(context);
                        String currentCodeStr = packageInfo.getPackageCode();
                        // Both codes are compared as doubles, e.g. "12" against an installed "11"
                        // sets hasUpdate and shows the prompt. An installed code that fails to
                        // parse lands in the catch below.
                        double currentCode = Double.parseDouble(currentCodeStr);
                        int newResult = 1;
                        if (newCode > currentCode) {
                            newResult = 0;
                            StaticMember.hasUpdate = true;
                        } else {
                            newResult = 1;
                            StaticMember.hasUpdate = false;
                        }
                        if (newResult == 0) {
                            OkCancelDialog dialog = new OkCancelDialog(context, "温馨提示", "检测到有新版本，请更新最新版本！！！",
                                    "") {
                                @Override
                                protected void OnSure() {
                                    ApkDownLoad apkDownLoad = new ApkDownLoad(context);
                                    try {
                                        if (!jobj.getString("url").equals("")) {
                                            apkDownLoad.download(jobj.getString("url"), "Monitor.apk",
                                                    "远程监控平台", true);
                                        } else {
                                            Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                protected void OnCancel() {
                                }
                            };
                            // The update prompt cannot be dismissed with the back key, so the user
                            // has to choose one of its buttons.
                            dialog.setCancelable(false);
                            dialog.show();
                        } else {
                            if (!isBack) {
                                SingleButtonDialog dialog = new SingleButtonDialog(context, "温馨提示", "已是最新版本！") {
                                    @Override
                                    protected void OnSure() {
                                    }
                                };
                                dialog.show();
                            }
                        }
                    }
                } catch (Exception ex) {
                    if (!isBack) {
                        Toast.makeText(context, "数据获取失败！！", Toast.LENGTH_SHORT).show();
                    }
                    ex.printStackTrace();
                }
            }
        });
        // The version service takes no parameters, and false is passed as the request's flag.
        request.postForJSON("http://monitor.example:5017//tools/User/GetVersion.ashx", new String[]{}, new String[]{}, false);
    }

    @Override
    protected void onResume() {
        // Keeps isForeground in step with the lifecycle and forwards onResume to JPush, as onPause
        // does for the opposite transition.
        isForeground = true;
        JPushInterface.onResume(getApplicationContext());
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        JPushInterface.onPause(getApplicationContext());
        super.onPause();
    }

    /**
     * Returns the live list, so callers see later refills and any change they make reaches the
     * adapters.
     */
    public List<DeviceBean> getDeviceList() {
        return list;
    }


    //刷新设备列表
    public void refreshData() {
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);//反注册EventBus事件
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(NormalEvent event) {
        if (event instanceof RefreshDeviceEvent) {
            HttpConn(true);
        }
    }

    // 左右滑动事件
    class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int index) {
            currentIndex = index;
            changeSelectShow(index);
            // Scrolls the strip by 64 dp per item, e.g. index 3 scrolls to 192 dp converted to
            // pixels, then tells the indicator adapter which item is selected.
            indicatorListView.scrollTo(dp2px(64) * index);
            adapter.refreshData(currentIndex);
        }
    }

    //viewPager 的适配器
    class ViewPagerAdapter extends PagerAdapter {
        private List<View> vList = null;

        public ViewPagerAdapter(List<View> vList) {
            this.vList = vList;
        }

        @Override
        public int getCount() {
            return vList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt page for this position to the container and returns the view
            // itself as the page key, which isViewFromObject compares by identity.
            container.addView(vList.get(position));
            return vList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every page is gone on each notifyDataSetChanged,
            // so all rebuilt views replace the old ones, even when the device count is unchanged.
            return PagerAdapter.POSITION_NONE;
        }

    }

}
