/*
 * Builds one list row per device bean: it colours the row by device state, shows the value
 * according to the mode type, and wires buttons that send commands through
 * RemoteFragment.instance. Each command goes out with a Handler; on a reply whose what is 1, the
 * handler writes the new value or state back into the bean and refreshes the list. After a command
 * is sent, delayButton locks the row's buttons and records the device id in
 * StaticMember.disableList, which getView reads. The dialog and its input widgets are stored in
 * fields that each new dialog overwrites, so their listeners act on the most recently opened
 * dialog.
 */
package com.mc.monitor.adapter;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mc.monitor.DeviceDetailActivity;
import com.mc.monitor.R;
import com.mc.monitor.bean.DeviceBean;
import com.mc.monitor.bean.ValueBean;
import com.mc.monitor.fragment.RemoteFragment;
import com.mc.util.EnumUtil.deviceState;
import com.mc.util.EnumUtil.modeType;
import com.mc.util.EnumUtil.systemState;
import com.mc.util.StaticMember;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class RemoteListAdapter extends BaseAdapter{
	
	/**
	 * Edit boxes of the range dialog. They are reassigned each time showSetRangeValueDialog runs
	 * and are read by its confirm listener.
	 */
	private EditText highestEdit;
	private EditText lowestEdit;
	/**
	 * Radio group of the mode dialog, replaced each time showSetModeValueDialog builds a new one.
	 */
	private RadioGroup modeRadioGroup;
	/**
	 * Value of the chosen mode option. -1 means nothing is chosen; the mode dialog resets it to -1
	 * and its confirm button tests for exactly this value.
	 */
	private double currentMode = -1;
	/**
	 * Name of the chosen mode option, set together with currentMode by the radio listeners.
	 */
	private String currentName = "";
	private Context context;
	/**
	 * Image loading options. They are rebuilt on every getView call and used for that row's image.
	 */
	private DisplayImageOptions options;
	/**
	 * The caller's list, kept by reference. Positions index into it, and the reply handlers change
	 * its beans in place before refreshing.
	 */
	private List<DeviceBean> list;
	/**
	 * The last dialog created. Confirm and cancel dismiss whichever dialog is stored here when
	 * they are clicked.
	 */
	private Dialog dialog;
	public RemoteListAdapter(Context context, List<DeviceBean> list){
		this.context = context;
		this.list = list;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final ViewHolder holder = new ViewHolder();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.device_list_item, null);
		holder.name = (TextView) v.findViewById(R.id.device_list_item_name);
		holder.digit = (TextView) v.findViewById(R.id.device_list_item_digit);
		holder.currentDigit = (TextView) v.findViewById(R.id.device_list_item_current_digit);
		holder.setValueBtn = (Button) v.findViewById(R.id.device_list_item_set_value_btn);
		holder.upBtn = (Button) v.findViewById(R.id.device_list_item_digit_up_btn);
		holder.downBtn = (Button) v.findViewById(R.id.device_list_item_digit_down_btn);
		holder.startBtn = (Button) v.findViewById(R.id.device_list_item_start_btn);
		holder.image = (ImageView)v.findViewById(R.id.device_list_item_image);
		holder.icon = (ImageView) v.findViewById(R.id.device_list_item_icon);
		holder.state = (ImageView) v.findViewById(R.id.running_state);
		holder.titleLayout = (RelativeLayout) v.findViewById(R.id.device_list_item_title_relativeLayout);
		holder.contentLayout = (LinearLayout)v.findViewById(R.id.device_list_item_content_linearLayout);
		holder.controlLayout = (LinearLayout)v.findViewById(R.id.device_list_item_control_linearLayout);
		v.setTag(holder);
		// The default device image is shown while loading, for an empty URI and on failure.
		// In-sample scaling and RGB_565 keep decoded bitmaps small, and results are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_device_image)
		.showImageForEmptyUri(R.drawable.default_device_image)
		.showImageOnFail(R.drawable.default_device_image)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		ImageLoader.getInstance().displayImage(list.get(position).getImageUrl(), holder.image, options);
		// State is compared with enum ordinals. Normal and warning rows differ only in background;
		// both enable the buttons unless delayButton has listed the device id. A state matching
		// none of the three branches leaves backgrounds and enabled flags as the layout defines
		// them.
		if(list.get(position).getState() == deviceState.normal.ordinal()){
			holder.titleLayout.setBackgroundResource(R.drawable.device_normal_title_bg);
			holder.contentLayout.setBackgroundResource(R.drawable.device_normal_content_bg);
			if(StaticMember.disableList.contains(list.get(position).getId())){
				holder.upBtn.setEnabled(false);
				holder.downBtn.setEnabled(false);
				holder.startBtn.setEnabled(false);
				holder.setValueBtn.setEnabled(false);
			}else{
				holder.upBtn.setEnabled(true);
				holder.downBtn.setEnabled(true);
				holder.startBtn.setEnabled(true);
				holder.setValueBtn.setEnabled(true);
			}
		}else if(list.get(position).getState() == deviceState.warning.ordinal()){
			holder.titleLayout.setBackgroundResource(R.drawable.device_warning_title_bg);
			holder.contentLayout.setBackgroundResource(R.drawable.device_warning_content_bg);
			if(StaticMember.disableList.contains(list.get(position).getId())){
				holder.upBtn.setEnabled(false);
				holder.downBtn.setEnabled(false);
				holder.startBtn.setEnabled(false);
				holder.setValueBtn.setEnabled(false);
			}else{
				holder.upBtn.setEnabled(true);
				holder.downBtn.setEnabled(true);
				holder.startBtn.setEnabled(true);
				holder.setValueBtn.setEnabled(true);
			}
		}else if(list.get(position).getState() == deviceState.offline.ordinal()){
			holder.titleLayout.setBackgroundResource(R.drawable.device_offline_title_bg);
			holder.contentLayout.setBackgroundResource(R.drawable.device_offline_content_bg);
			holder.setValueBtn.setEnabled(false);
			holder.downBtn.setEnabled(false);
			holder.upBtn.setEnabled(false);
			holder.startBtn.setEnabled(false);
		}
		// Mode value rows use the set button (opening the mode dialog) instead of up and down, and
		// show getCurrentDigitText rather than the raw current digit.
		if(list.get(position).getModeType() == modeType.modeValue.ordinal()){
			holder.setValueBtn.setVisibility(View.VISIBLE);
			holder.upBtn.setVisibility(View.GONE);
			holder.downBtn.setVisibility(View.GONE);
			holder.name.setText(list.get(position).getName());
			try{
				// numeric values get the unit appended, others are shown as they are
				Double.parseDouble(list.get(position).getDigit());
				String digitShow = list.get(position).getDigit()+list.get(position).getUnit();
				// Numeric text plus unit is cut to 9 characters and then "..": "12.3456789" with
				// unit "V" becomes "12.345678..". Text that is not numeric is cut at 6: "Heating"
				// becomes "Heatin..".
				if(digitShow.length() > 9){
					digitShow = digitShow.substring(0, 9)+"..";
				}
				holder.digit.setText(digitShow);
			}catch(Exception ex){
				String digitShow = list.get(position).getDigit();
				if(digitShow.length() > 6){
					digitShow = digitShow.substring(0, 6)+"..";
				}
				holder.digit.setText(digitShow);
			}
			holder.currentDigit.setText(list.get(position).getCurrentDigitText());
		}else if(list.get(position).getModeType() == modeType.singleValue.ordinal()){
			holder.setValueBtn.setVisibility(View.GONE);
			holder.upBtn.setVisibility(View.VISIBLE);
			holder.downBtn.setVisibility(View.VISIBLE);
			holder.name.setText(list.get(position).getName());
			try{
				Double.parseDouble(list.get(position).getDigit());
				
				String digitShow = list.get(position).getDigit()+list.get(position).getUnit();
				if(digitShow.length() > 9){
					digitShow = digitShow.substring(0, 9)+"..";
				}
				holder.digit.setText(digitShow);
			}catch(Exception ex){
				String digitShow = list.get(position).getDigit();
				if(digitShow.length() > 6){
					digitShow = digitShow.substring(0, 6)+"..";
				}
				holder.digit.setText(digitShow);
			}
			holder.currentDigit.setText(list.get(position).getCurrentDigit()+list.get(position).getUnit()); 
			
		}else if(list.get(position).getModeType() == modeType.rangeValue.ordinal()){
			holder.setValueBtn.setVisibility(View.VISIBLE);
			holder.upBtn.setVisibility(View.GONE);
			holder.downBtn.setVisibility(View.GONE);
			holder.name.setText(list.get(position).getName());
			try{
				Double.parseDouble(list.get(position).getDigit());
				String digitShow = list.get(position).getDigit()+list.get(position).getUnit();
				if(digitShow.length() > 9){
					digitShow = digitShow.substring(0, 9)+"..";
				}
				holder.digit.setText(digitShow);
			}catch(Exception ex){
				String digitShow = list.get(position).getDigit();
				if(digitShow.length() > 6){
					digitShow = digitShow.substring(0, 6)+"..";
				}
				holder.digit.setText(digitShow);
			}
			holder.currentDigit.setText(list.get(position).getCurrentDigit()+list.get(position).getUnit());
		}
		
		// A stopped system shows the stop icon and the off start drawable. -1 only hides the state
		// icon and leaves the start button drawable as inflated. Every other value is drawn as
		// running.
		if(list.get(position).getSysState() == systemState.stop.ordinal()){
			Drawable startIconDrawable = context.getResources().getDrawable(R.drawable.start_icon_off);
			// setCompoundDrawables draws using the drawable's own bounds, so they are set to its
			// minimum size first, or nothing would show.
			startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
			holder.state.setImageResource(R.drawable.stop_icon);
			holder.startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
			holder.state.setVisibility(View.VISIBLE);
		}else if(list.get(position).getSysState() == -1){
			holder.state.setVisibility(View.GONE);
		}
		else{
			Drawable startIconDrawable = context.getResources().getDrawable(R.drawable.start_icon_on);
			startIconDrawable.setBounds(0, 0, startIconDrawable.getMinimumWidth(), startIconDrawable.getMinimumHeight());
			holder.state.setImageResource(R.drawable.running_icon);
			holder.startBtn.setCompoundDrawables(null, null, startIconDrawable, null);
			holder.state.setVisibility(View.VISIBLE);
		}
		// With no setup entries the whole control area is removed from the layout.
		if(list.get(position).getSetupCount() == 0){
			holder.controlLayout.setVisibility(View.GONE);
		}else{
			holder.controlLayout.setVisibility(View.VISIBLE);
		}
		// Only 1 shows the power button; INVISIBLE still keeps its space in the row.
		if(list.get(position).getIsShowPower() == 1){
			holder.startBtn.setVisibility(View.VISIBLE);
		}else{
			holder.startBtn.setVisibility(View.INVISIBLE);
		}
		
		// Chooses the dialog by mode type. A single value row hides this button above, so no
		// branch handles it.
		holder.setValueBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(list.get(position).getModeType() == modeType.rangeValue.ordinal()){
					showSetRangeValueDialog(position, holder);
				}else if(list.get(position).getModeType() == modeType.modeValue.ordinal()){
					showSetModeValueDialog(position, holder);
				}
			}
		});
		holder.upBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The step comes from the first range entry, and the bounds are entry 0 (minimum)
				// and entry 1 (maximum). Current "20" with step 0.5 and range 16 to 30 sends
				// "20.5"; current "30" gives 30.5 and the too-high toast.
				final double digit = Double.parseDouble(list.get(position).getCurrentDigit())+list.get(position).getRangeList().get(0).getStep();
				List<ValueBean> rangeList = list.get(position).getRangeList();
				if(digit > rangeList.get(1).getValue()){
					Toast.makeText(context, context.getResources().getString(R.string.set_digit_bigger_than_range_text), Toast.LENGTH_SHORT).show();
				}else if(digit < rangeList.get(0).getValue()){
					Toast.makeText(context, context.getResources().getString(R.string.set_digit_smaller_than_range_text), Toast.LENGTH_SHORT).show();
				}else{
					// Created on the click's thread, the UI thread, so handleMessage runs there
					// and may touch the bean and adapter. Only what == 1 updates the shown value.
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == 1){
								list.get(position).setCurrentDigit(digit+"");
								notifyDataSetChanged();
							}
							super.handleMessage(msg);
						}
					};
					RemoteFragment.instance.setValueHttpConn(list.get(position).getId(), list.get(position).getUnit(), list.get(position).getUnitName(),
							list.get(position).getSid(), list.get(position).getCmd(), list.get(position).getControllerId()+"", list.get(position).getDigitId()+"",
							digit+"", list.get(position).getValueTextList(), list.get(position).getModeType(), handler); 
					// Locks the row right after sending, without waiting for the reply.
					delayButton(holder, position);
				}	
			}
		});
		holder.downBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Same as up but subtracting the step: current "16" with step 0.5 and minimum 16
				// gives 15.5 and the too-low toast, and nothing is sent.
				final double digit = Double.parseDouble(list.get(position).getCurrentDigit())-list.get(position).getRangeList().get(0).getStep();
				List<ValueBean> rangeList = list.get(position).getRangeList();
				if(digit > rangeList.get(1).getValue()){
					Toast.makeText(context, context.getResources().getString(R.string.set_digit_bigger_than_range_text), Toast.LENGTH_SHORT).show();
				}else if(digit < rangeList.get(0).getValue()){
					Toast.makeText(context, context.getResources().getString(R.string.set_digit_smaller_than_range_text), Toast.LENGTH_SHORT).show();
				}else{
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == 1){
								list.get(position).setCurrentDigit(digit+"");
								notifyDataSetChanged();
							}
							super.handleMessage(msg);
						}
					};
					RemoteFragment.instance.setValueHttpConn(list.get(position).getId(), list.get(position).getUnit(), list.get(position).getUnitName(),
							list.get(position).getSid(), list.get(position).getCmd(), list.get(position).getControllerId()+"", list.get(position).getDigitId()+"",
							digit+"", list.get(position).getValueTextList(), list.get(position).getModeType(), handler); 
					
					delayButton(holder, position);
				}	
			}
		});
		holder.startBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showSetStartOnOffDialog(position,holder);
			}
		});
		// Tapping anywhere else on the row opens the detail screen for this device, passing its id
		// as "deviceId".
		v.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, DeviceDetailActivity.class);
				intent.putExtra("deviceId", list.get(position).getId());
				context.startActivity(intent);
			}
		});
		return v;
	}
	/**
	 * Holds the row's widgets so listeners and delayButton can reach them. It is set as the view's
	 * tag, but getView always builds a new holder.
	 */
	class ViewHolder{
		TextView name;
		TextView digit;
		TextView currentDigit;
		Button upBtn; 
		Button downBtn;
		Button startBtn;
		Button setValueBtn;
		ImageView image;
		ImageView icon;
		ImageView state;
		RelativeLayout titleLayout;
		LinearLayout contentLayout;
		LinearLayout controlLayout;
	}
	
	/**
	 * Disables all four buttons of the row and records the device id in StaticMember.disableList
	 * for 5000 ms. getView reads that list, so a row rebuilt during the wait stays disabled; the
	 * timer rebuilds the rows once the id is removed. Each call adds one id and its timer removes
	 * one occurrence, so overlapping calls for the same device keep it listed until the last timer
	 * fires.
	 */
	private void delayButton(final ViewHolder holder, final int position){
		// These calls reach only this holder's widgets. Rows rebuilt later take their enabled
		// state from disableList instead.
		holder.upBtn.setEnabled(false);
		holder.downBtn.setEnabled(false);
		holder.startBtn.setEnabled(false);
		holder.setValueBtn.setEnabled(false);
		// The id goes into the shared list before the timer is posted, so a redraw in between
		// already sees the device as busy. The timer removes this id even if the list has changed.
		final Integer deviceId = list.get(position).getId();
		StaticMember.disableList.add(deviceId);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				holder.upBtn.setEnabled(true);
				holder.downBtn.setEnabled(true);
				holder.startBtn.setEnabled(true);
				holder.setValueBtn.setEnabled(true);
				StaticMember.disableList.remove(deviceId);
				notifyDataSetChanged();
			}
		}, 5000);
	}
	/**
	 * Asks for a low and a high value and sends them together. The bean's range list is read as
	 * four entries: low minimum, low maximum, high minimum, high maximum.
	 */
	private void showSetRangeValueDialog(final int position, final ViewHolder holder){
		Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.set_range_value_dialog,null);
		// Stored in fields because the confirm listener below reads them through the fields.
		lowestEdit = (EditText)v.findViewById(R.id.set_lowest_value_edit);
		highestEdit = (EditText)v.findViewById(R.id.set_highest_value_edit);
		Button confirmBtn = (Button)v.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button)v.findViewById(R.id.cancel_btn);
		confirmBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Empty fields are rejected before parsing; text that is not a number is refused
				// when it is parsed.
				if(lowestEdit.getText().toString().equals("")){
					Toast.makeText(context, context.getResources().getString(R.string.lowest_empty_text), Toast.LENGTH_SHORT).show();
				}else if(highestEdit.getText().toString().equals("")){
					Toast.makeText(context, context.getResources().getString(R.string.highest_empty_text), Toast.LENGTH_SHORT).show();
				}else{
					String lowestStr = lowestEdit.getText().toString();
					String highestStr = highestEdit.getText().toString();
					double lowestValue, highestValue;
					try{
						lowestValue = Double.parseDouble(lowestStr);
						highestValue = Double.parseDouble(highestStr);
					}catch(Exception e){
						Toast.makeText(context, context.getResources().getString(R.string.input_value_invalid_text), Toast.LENGTH_SHORT).show();
						return;
					}
					List<ValueBean> rangeList = list.get(position).getRangeList();
					double lowestMin = rangeList.get(0).getValue(); 
					double lowestMax = rangeList.get(1).getValue();
					double highestMin = rangeList.get(2).getValue(); 
					double highestMax = rangeList.get(3).getValue(); 
					// Checks run in order: low above high, then low out of its range, then high
					// out of its range. Only the first failure is shown, and the dialog stays
					// open.
					if(lowestValue > highestValue){
						Toast.makeText(context, context.getResources().getString(R.string.lowest_bigger_than_highest_text), Toast.LENGTH_SHORT).show();
					}else if(lowestValue > lowestMax || lowestValue < lowestMin){
						Toast.makeText(context, context.getResources().getString(R.string.lowest_out_of_range_text), Toast.LENGTH_SHORT).show();
					}else if(highestValue > highestMax || highestValue < highestMin){
						Toast.makeText(context, context.getResources().getString(R.string.highest_out_of_range_text), Toast.LENGTH_SHORT).show();
					}else{
						// Replies are ignored here, so the row keeps its old values until the list
						// is refreshed from elsewhere.
						Handler handler = new Handler(){
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
							}
						};
						// Sent as "low,high" using double formatting: inputs 12 and 25 send
						// "12.0,25.0". With low range 10 to 20 and high range 15 to 30, these pass
						// every check.
						RemoteFragment.instance.setValueHttpConn(list.get(position).getId(), list.get(position).getUnit(), list.get(position).getUnitName(),
								list.get(position).getSid(), list.get(position).getCmd(),list.get(position).getControllerId()+"",list.get(position).getDigitId()+"",
								lowestValue+","+highestValue, list.get(position).getValueTextList(), list.get(position).getModeType(), handler);
						delayButton(holder, position);
						// Dismissed only on success, after the command and the lock.
						dialog.dismiss();
					}
				}
				 
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
	}
	/**
	 * Offers one radio button per range entry and sends the chosen entry's value.
	 */
	private void showSetModeValueDialog(final int position, final ViewHolder holder){
		Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.select_mode_value_dialog,null);
		modeRadioGroup = (RadioGroup)v.findViewById(R.id.set_mode_radio_group);
		// Reset so that a choice from an earlier dialog cannot be confirmed here.
		currentMode = -1;
		currentName = "";
		List<ValueBean> rangeList = list.get(position).getRangeList();
		for(final ValueBean bean:rangeList){
			RadioButton modeRadio = new RadioButton(context);
			modeRadio.setText(bean.getName());
			// NaN equals nothing, so when the current digit is not a number no option starts
			// checked.
			double currentValue = Double.NaN;
			try {
				currentValue = Double.parseDouble(list.get(position).getCurrentDigit());
			} catch (Exception e) {
			}
			// setChecked runs before the listener is attached, so the pre-checked option leaves
			// currentMode at -1 and must be tapped before confirming.
			if(bean.getValue() == currentValue){
				modeRadio.setChecked(true);
			}
			modeRadio.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						currentMode = bean.getValue();
						currentName = bean.getName();
					}
				}});
			modeRadioGroup.addView(modeRadio,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); 
		}
		Button confirmBtn = (Button)v.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button)v.findViewById(R.id.cancel_btn);
		confirmBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(currentMode == -1){
					Toast.makeText(context, context.getResources().getString(R.string.select_mode_empty_text), Toast.LENGTH_SHORT).show();
				}else{
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
						}
					};
					// The value goes out as a double string, so option value 2 is sent as "2.0".
					RemoteFragment.instance.setValueHttpConn(list.get(position).getId(), list.get(position).getUnit(), list.get(position).getUnitName(),
							list.get(position).getSid(), list.get(position).getCmd(),list.get(position).getControllerId()+"",list.get(position).getDigitId()+"",
							currentMode+"", list.get(position).getValueTextList(), list.get(position).getModeType(), handler);
					delayButton(holder, position);
					dialog.dismiss();
				}
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
	}
	/**
	 * Toggles power after confirmation. The prompt and the command depend on whether the system is
	 * currently stopped.
	 */
	private void showSetStartOnOffDialog(final int position,final ViewHolder holder){
		Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.set_start_on_off_dialog,null);
		TextView startText = (TextView)v.findViewById(R.id.start_value_text);
		// Any state other than stop, including -1, is offered as "turn off".
		if(list.get(position).getSysState() == systemState.stop.ordinal()){
			startText.setText(context.getResources().getString(R.string.start_on_text));
		}else{
			startText.setText(context.getResources().getString(R.string.start_off_text));
		}
		Button confirmBtn = (Button)v.findViewById(R.id.confirm_btn);
		Button cancelBtn = (Button)v.findViewById(R.id.cancel_btn);
		confirmBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// State is read again at click time. A stopped device is sent its start on value
				// and marked running on a what == 1 reply; any other state is sent start off and
				// marked stopped.
				if(list.get(position).getSysState() == systemState.stop.ordinal()){
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == 1){
								list.get(position).setSysState(systemState.running.ordinal());
								notifyDataSetChanged();
							}
							super.handleMessage(msg);
						}
					};
					RemoteFragment.instance.setOnOffHttpConn(list.get(position).getId(),list.get(position).getSid(),list.get(position).getStartCmd(),
							list.get(position).getControllerId()+"", list.get(position).getDigitId()+"", list.get(position).getStartOn()+"", list.get(position).getModeType(),handler);
				}else{
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what == 1){
								list.get(position).setSysState(systemState.stop.ordinal());
								notifyDataSetChanged();
							}
							super.handleMessage(msg);
						}
					};
					RemoteFragment.instance.setOnOffHttpConn(list.get(position).getId(),list.get(position).getSid(),list.get(position).getStartCmd(),
							list.get(position).getControllerId()+"", list.get(position).getDigitId()+"", list.get(position).getStartOff()+"", list.get(position).getModeType(),handler);
				}
				// The lock and dismissal happen in both branches, right after the request is sent.
				delayButton(holder, position);
				dialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		builder.setView(v);
		dialog = builder.create();
		dialog.show();
	}
	
	
}
