/*
 * Lets the user switch step counting on or off and pick a stride length and a step sensitivity,
 * saving each choice as a setting in the patient database. On creation the page binds to
 * StepService. Until that connection arrives, the page works from stored settings and today's
 * stored step total. Once connected, it refreshes from the service's live count and starts or
 * stops counting to match the toggle. The two wheels are built on first click and reused, each
 * reopening at the value last shown.
 */
package com.elrora.mmm.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.elrora.data.DataUtils;
import com.elrora.data.PatientDBHelper;
import com.elrora.data.PedometerSensitivity;
import com.elrora.data.SettingType;
import com.elrora.data.Units;
import com.elrora.data.dataholders.UnitDataHolder;
import com.elrora.mmm.MMMApplication;
import com.elrora.mmm.R;
import com.elrora.mmm.Utils;
import com.elrora.mmm.listener.DinamicSingleWheelTopBorderListener;
import com.elrora.mmm.listener.DoubleWheelTopBorderListener;
import com.elrora.mmm.listener.ToggleStateListener;
import com.elrora.mmm.manager.WheelManager;
import com.elrora.mmm.widgets.ArrowButton;
import com.elrora.mmm.widgets.DinamicWheelUpdater;
import com.elrora.mmm.widgets.SingleWheelUpdater;
import com.elrora.mmm.widgets.ToggleButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PedometerSettingsPage extends ApplicationPage {
    private static final Logger LOG = LoggerFactory.getLogger(PedometerSettingsPage.class);
    private ToggleButton usePedometer;
    private DinamicWheelUpdater strideLengthWheel;
    private SingleWheelUpdater<String> sensitivityWheel;
    private TextView stepSensitivityLabel;
    private TextView stepSensitivityText;
    private ArrowButton stepSensitivityArrow;
    /**
     * Display name of the current sensitivity, kept so the sensitivity wheel can reopen on it.
     */
    private String sensitivityName;
    /**
     * Stride length in whole centimetres; the database stores it in metres.
     */
    private double strideLengthCmVal;
    private TextView strideLengthText;
    private TextView strideLengthUnitText;
    private TextView strideLengthLabelText;
    private ArrowButton strideLengthArrowText;
    private TextView usePedometerLabel;
    /**
     * Null until the service connection delivers the bound service, and again after a disconnect;
     * every use checks for null first.
     */
    private StepService pedometer = null;
    /**
     * True only when bindService succeeded, so onDestroy unbinds exactly once.
     */
    private boolean pedometerBound = false;
    
    // Assuming that if > 0 the user wants to use a pedometer.
    private static final double ACTIVE_PEDOMETER_LEVEL = 0.00000001f;
    private WheelManager wheelManager;
    private PatientDBHelper patientDB;

    @Override
    protected void loadData() {
        // The database helper must exist before initComponents, which reads settings and step
        // totals through it. initComponents also writes to the views found in loadViews.
        initDBHelpers();
        initComponents();
    }

    @Override
    protected void reloadData() {
    }

    @Override
    protected void loadViews() {
        // Load page and her components
        setContentView(R.layout.pedometr_page);
        
        usePedometer = findViewById(R.id.sp_use_pedometr);
        
        usePedometer.addListener(new ToggleStateListener() {
            
            @Override
            public void onStateStartChanging(ToggleButton toggle) {
                
            }
            
            @Override
            public void onStateChanged(ToggleButton toggle) {
                // Colours here follow only the toggle. initComponents also greys everything out
                // when the step maximum is reached.
                int color = getResources().getColor(toggle.isOn() ? R.color.items_stroke : R.color.items_disable_text);
                // Stored as 1.0 or 0.0, which the click handlers compare against
                // ACTIVE_PEDOMETER_LEVEL.
                patientDB.updateSetting(SettingType.Ispedometeractivated, toggle.isOn() ? 1.0 : 0.0);
                usePedometerLabel.setTextColor(color);
                strideLengthText.setTextColor(color);
                
                strideLengthUnitText.setTextColor(color);
                strideLengthLabelText.setTextColor(color);
                strideLengthArrowText.setColor(color);
                
                stepSensitivityText.setTextColor(color);
                stepSensitivityLabel.setTextColor(color);
                stepSensitivityArrow.setColor(color);
                
                LOG.debug("Turning {} pedometer.", toggle.isOn() ? "on" : "off");
                // Has no effect until the service is connected; onServiceConnected applies the
                // toggle state then.
                setPedometerState(toggle.isOn());
            }
        });
        
        usePedometerLabel = findViewById(R.id.sp_use_pedometr_label);
        
        strideLengthText = findViewById(R.id.sp_stride_length);
        strideLengthUnitText = findViewById(R.id.sp_stride_length_unit);
        strideLengthLabelText = findViewById(R.id.sp_stride_length_label);
        strideLengthArrowText = findViewById(R.id.sp_stride_length_arrow);
        
        stepSensitivityText = findViewById(R.id.sp_step_sensitivity);
        stepSensitivityLabel = findViewById(R.id.sp_step_sensitivity_label);
        stepSensitivityArrow = findViewById(R.id.sp_step_sensitivity_arrow);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isLoggingOut()) {
            // BIND_AUTO_CREATE starts StepService if it is not running. No bind is attempted while
            // logging out, so pedometerBound stays false and onDestroy does not unbind.
            pedometerBound = bindService(new Intent(this, StepService.class), pedometerConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Unbinding follows any successful bind, whether or not the service is connected now.
        if (pedometerBound) {
            pedometerBound = false;
            unbindService(pedometerConnection);
        }
    }

    /**
     * Click listener for stride length (in cm)
     * @param view - the touched view
     */
    public void onStrideLenghtClick(View view) {
        // The wheel opens only while the stored setting is on; a value of 0.0 leaves the click
        // with no effect.
        if (patientDB.selectSetting(SettingType.Ispedometeractivated) > ACTIVE_PEDOMETER_LEVEL) {
            // The wheel is seeded with the currently shown centimetre value, for example 75.
            initStrideLengthWheel((int) strideLengthCmVal);
            wheelManager.showWheel(strideLengthWheel);
        }
    }
    
    /**
     * Click listener for the sensitivity
     * @param view - the touched view
     */
    public void onSensitivityClick(View view) {
        if (patientDB.selectSetting(SettingType.Ispedometeractivated) > ACTIVE_PEDOMETER_LEVEL) {
            initSensitivityWheel(sensitivityName);
            wheelManager.showWheel(sensitivityWheel);
        }
    }

    private void updateSensitivity(PedometerSensitivity sensitivity) {
        // Only the sensitivity's default value is stored. updateSensitivityText later maps that
        // number back to a type with getTypeByValue.
        double sensitivityValue = sensitivity.getDefaultValue();
        patientDB.updateSetting(SettingType.Pedometersensitivity, sensitivityValue);
        sensitivityName = sensitivity.getName(getResources());
        stepSensitivityText.setText(sensitivityName);
        LOG.debug("Changing pedometer sensitivity to '{}'.", sensitivity.getTagName());
        // Applies the new sensitivity to the step detector at once, whether or not the service is
        // bound.
        StepDetector.setSensitivity(sensitivity);
    }

    private void updateStrideLength(int length) {
        strideLengthCmVal = length;
        // Converts centimetres to metres for storage, so 75 is saved as 0.75.
        patientDB.updateSetting(SettingType.Stridelength, strideLengthCmVal / 100.0);
        strideLengthText.setText(Utils.formatInteger(length));
    }
    
    private void initComponents() {
        // The pedometer counts as active while today's stored step total, read at the end of the
        // current day, is below the service's maximum.
        boolean active = patientDB.selectDailySumSteps(DataUtils.getEndDayTime(new Date())).numberOfSteps < StepService.STEP_COUNT_MAXIMUM;
        boolean enabled = patientDB.selectSetting(SettingType.Ispedometeractivated) > ACTIVE_PEDOMETER_LEVEL;
        
        if (pedometer != null) {
            // A connected service's live count replaces the stored total, so the state reflects
            // steps not yet saved.
            active = pedometer.getStepCount() < StepService.STEP_COUNT_MAXIMUM;
        }
        
        updateSrideLengthText(active, enabled);
        updateSensitivityText(active, enabled, patientDB.selectSetting(SettingType.Pedometersensitivity));
        updatePedometerToggleButton(active, enabled);
    }

    private void updateSrideLengthText(boolean active, boolean enabled) {
        // Enabled controls are shown in the stroke colour, and the disable-text colour is used
        // when the pedometer is off or the step maximum is reached.
        int color = getResources().getColor(active && enabled ? R.color.items_stroke : R.color.items_disable_text);
        
        // Converts the stored metres back to centimetres; 0.75 gives 75. The value is rounded to
        // whole centimetres.
        strideLengthCmVal = Math.round(patientDB.selectSetting(SettingType.Stridelength) * 100);
        strideLengthText.setText(Utils.formatInteger((int) strideLengthCmVal));
        strideLengthText.setTextColor(color);
        strideLengthUnitText.setTextColor(color);
        strideLengthLabelText.setTextColor(color);
        strideLengthArrowText.setColor(color);
    }

    private void updatePedometerToggleButton(boolean active, boolean enabled) {
        // The on state follows the stored setting, but taps are blocked once the step maximum is
        // reached.
        usePedometer.setIsOn(enabled);
        usePedometer.setEnabled(active);
        usePedometerLabel.setTextColor(getResources().getColor(enabled && active ? R.color.items_stroke : R.color.items_disable_text));
    }

    private void updateSensitivityText(boolean active, boolean enabled, double sensitivityValue) {
        // Resolves the stored number to a sensitivity type and caches its display name for the
        // text and for the wheel's starting value.
        sensitivityName = PedometerSensitivity.getTypeByValue(sensitivityValue).getName(getResources());
        updateSensitivityText(active, enabled);
    }

    private void updateSensitivityText(boolean active, boolean enabled) {
        int color = getResources().getColor(active && enabled ? R.color.items_stroke : R.color.items_disable_text);
        stepSensitivityText.setText(sensitivityName);
        stepSensitivityText.setTextColor(color);
        stepSensitivityLabel.setTextColor(color);
        stepSensitivityArrow.setColor(color);
    }

    /**
     * Inits the stride length dinamic wheel
     * @param length - the initial value
     */
    private void initStrideLengthWheel(int length) {
        // The wheel is created once per page; later clicks only move it to the current value.
        if (strideLengthWheel != null) {
            // Refresh value
            strideLengthWheel.setCurrentVal(length);
        } else {
            // Create a new
            strideLengthWheel = new DinamicWheelUpdater(PedometerSettingsPage.this, getResources().getString(R.string.sp_pedometer_length_wheel_title));
            
            UnitDataHolder unit = patientDB.getUnit(Units.Centimeter);
            strideLengthWheel.setSuffix(getString(unit.getUnit().getResourceId()));
            // Offers 5 to 200 cm in steps of 5, with decimals taken from the centimetre unit
            // setting.
            strideLengthWheel.initWheel(5, 200, 5, unit.getDecimals());
            strideLengthWheel.setCurrentVal(length);
            
            strideLengthWheel.setListener(new DinamicSingleWheelTopBorderListener() {
                
                @Override
                public void onDoneBtnClick(double value) {
                    // The chosen value is truncated to whole centimetres before it is stored.
                    updateStrideLength((int) value);
                    
                    wheelManager.hideWheel();
                }
                
                @Override
                public void onCancelBtnClick() {
                    wheelManager.hideWheel();
                }
            });
        }
    }
    
    /**
     * Inits the sensitivity selection wheel
     * @param sensivityName -  the initial value
     */
    private void initSensitivityWheel(String sensivityName) {
        // The label list is built once, in enum order, and reused on later clicks.
        if (sensitivityWheel == null) {
            List<String> values = new ArrayList<String>();
            for (PedometerSensitivity type : PedometerSensitivity.values()) {
                values.add(type.getName(getResources()));
            }
            
            // Create a new
            sensitivityWheel = new SingleWheelUpdater<String>(this, getResources().getString(R.string.sp_pedometer_sensitivity_wheel_title));
            
            sensitivityWheel.setValues(values);
            sensitivityWheel.setCurVal(sensivityName);
            sensitivityWheel.setBackVisible(true);
            
            sensitivityWheel.setListener(new DoubleWheelTopBorderListener() {
                
                @Override
                public void onDoneBtnClick(int value1, int value2) {
                    // value1 is the selected row index. Labels were added in
                    // PedometerSensitivity.values() order, so the same index yields the matching
                    // enum constant, and value2 is not used.
                    PedometerSensitivity sensitivity = PedometerSensitivity.values()[value1];
                    updateSensitivity(sensitivity);
                    
                    wheelManager.hideWheel();
                }
                
                @Override
                public void onCancelBtnClick() {
                    wheelManager.hideWheel();
                }
            });
        } else {
            // Refresh value
            sensitivityWheel.setCurVal(sensivityName);
        }
    }
    
    
    
    // Init DB helpers
    private void initDBHelpers() {
        wheelManager = new WheelManager();
        // The helper comes from a shared instance keyed by the application context and the app
        // configuration.
        patientDB = PatientDBHelper.getInstance(getApplicationContext(), MMMApplication.getConfiguration());
    }
    
    /**
     * Does nothing without a connected service, so a toggle made before binding completes is
     * applied later from onServiceConnected.
     */
    private void setPedometerState(boolean enable) {
        if (pedometer != null) {
            if (enable) {
                pedometer.startCountingSteps();
            } else {
                pedometer.stopCountingSteps();
            }
        }
    }

    private final ServiceConnection pedometerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to StepService's own binder type to reach the service object
            // directly.
            pedometer = ((StepService.StepServiceBinder) service).getService();
            // Refreshes the controls with the live step count now available.
            initComponents();
            // Makes the service's counting match the toggle, including any change made while the
            // page was still connecting.
            setPedometerState(usePedometer.isOn());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared; pedometerBound is left set so onDestroy still
            // unbinds.
            pedometer = null;
        }
    };
    
}
