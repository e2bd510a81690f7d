/*
 * Shows a sound box's night mode switch and its start and end times, and lets the user change
 * them. onCreate reads the device id from the "physicalId" extra, wires the switch row and both
 * time rows to onClick, then calls loadInfo to fill the switch and labels from the device.
 * Toggling the switch and confirming a picked time both end in updateNightModeSetting. That method
 * sends the desired state together with the current text of both time labels. The two labels are
 * therefore the only store of the times between calls.
 */
package com.bosch.smartlife.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bosch.smartlife.R;
import com.bosch.smartlife.control.SliderCheckBox;
import com.bosch.smartlife.device.SoundBox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NightModeActivity extends ImmersiveActivity implements View.OnClickListener {
    private String mPhysicalID;
    private SliderCheckBox cbNightMode;
    private TextView        txtStartTime;
    private TextView        txtEndTime;
    private LinearLayout llStartTime;
    private LinearLayout llEndTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_mode);
        mPhysicalID=getIntent().getStringExtra("physicalId");
        cbNightMode=(SliderCheckBox)findViewById(R.id.cbNightMode);
        findViewById(R.id.flNightMode).setOnClickListener(this);
        txtStartTime=(TextView)findViewById(R.id.txtStartTime);
        txtEndTime=(TextView)findViewById(R.id.txtEndTime);
        llStartTime=(LinearLayout)findViewById(R.id.llStartTime);
        llEndTime=(LinearLayout)findViewById(R.id.llEndTime);
        llStartTime.setOnClickListener(this);
        llEndTime.setOnClickListener(this);
        loadInfo();
    }
    private void loadInfo(){
        // The device answers on a callback, so all view updates are posted to the UI thread. When
        // night mode is off, loadSettingFromDB is called before the times are read; it pairs with
        // saveNightModeSetting in updateNightModeSetting, which stores the times only when the
        // mode is switched off.
        SoundBox.createInstance(mPhysicalID).getDeviceInfo(result->runOnUiThread(()->{
            if(result.isSuccess()){

                boolean isNightMode=result.isNightMode();
                cbNightMode.setChecked(isNightMode);
                if(!isNightMode) {
                    result.loadSettingFromDB(mPhysicalID);
                }
                txtStartTime.setText(result.getNightModeStart());
                txtEndTime.setText(result.getNightModeEnd());
            }
        }));
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.flNightMode){
            switchNightMode();
        }else if(id==R.id.llStartTime){
            changeTime(txtStartTime);
        }else if(id==R.id.llEndTime){
            changeTime(txtEndTime);
        }
    }

    private void changeTime(TextView textView){
        // The same "HH:mm" format parses the label to preset the picker and formats the picked
        // time, so labels stay in 24-hour form such as "22:30".
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm",Locale.CHINA);
        NightModeActivity me=this;
        TimePickerView pvTime = new TimePickerBuilder(this, (date, vs) -> {
            textView.setText(dateFormat.format(date));
            // Resends the current switch state, so only the times change on the device.
            me.updateNightModeSetting(cbNightMode.isChecked()); //时间改变时
        }).setType(new boolean[]{false, false, false, true, true, false}).build();
        Date date;
        try {
            // If the label can't be parsed, the exception is printed and the picker still opens at
            // its default time.
            date = dateFormat.parse(textView.getText().toString());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            pvTime.setDate(calendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        pvTime.show();
    }
    /**
     * Asks for the opposite of the current state without touching the switch; the switch only
     * flips once the device reports success.
     */
    private void switchNightMode(){
        boolean nightMode=cbNightMode.isChecked();
        updateNightModeSetting(!nightMode);
    }

    /**
     * The times are read from the labels at call time and captured for the callback, so the saved
     * times match what was sent.
     */
    private void updateNightModeSetting(boolean newModel) {
        String startTime=txtStartTime.getText().toString();
        String endTime=txtEndTime.getText().toString();
        NightModeActivity me=this;
        SoundBox.createInstance(mPhysicalID).setNightMode(newModel,startTime,endTime,result->{
            runOnUiThread(()->{
                if(result.isSuccess()){
                    cbNightMode.setChecked(newModel);
                    // Storing the times when turning off lets loadInfo restore them, because it
                    // reloads from local storage in the off state.
                    if(!newModel) {
                        result.saveNightModeSetting(mPhysicalID,startTime,endTime);
                    }
                }else{
                    me.showTip(result.getErrorMessage());
                }
            });
        });
    }
}
