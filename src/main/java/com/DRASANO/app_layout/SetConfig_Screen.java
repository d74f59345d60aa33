/*
 * Acts as the hub for reader configuration. Buttons open the sub-screens for RF, pre-filter,
 * singulation, trigger and report settings, and an apply button pushes the saved configuration to
 * the state machine. Two spinners, tag-inventory state and antenna id, are built in onPostResume
 * from values held in Config. They are built only when the state machine reports at least
 * STATE_REGISTERED, and until then both spinner fields stay null. Before leaving for the
 * pre-filter or singulation screens, or when applying, the spinner choices are copied back into
 * Config, because this activity is finished on every navigation and its widgets are discarded.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Utils.UtilityMethods;
import com.DRASANO.statemachine.QRSAppStatemachine;
import com.qti.qrs.QRSAntennaID;

import java.util.Arrays;
import java.util.List;

public class SetConfig_Screen extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    Button setRFConfigButton;
    Button setPreFilterButton;
    Button setSingulationControlButton;
    Button setTriggerParamsButton;
    Button setReportParamsButton;
    Button applyConfigButton;
    ImageView myArrow;
    /**
     * Null until updateTagInventoryStateSpinner runs. Both fetch-and-save methods treat null as
     * nothing to save, and antennaIdSpinner follows the same rule.
     */
    Spinner tagInvStateSpinner;
    Spinner antennaIdSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_config_screen);

        myArrow = findViewById(R.id.my_arrow);
        // Leaves without copying the spinner choices into Config, so an unsaved selection is
        // dropped.
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFromSetConfigToConfig = new Intent(SetConfig_Screen.this, Config_Screen.class);
                startActivity(intentFromSetConfigToConfig);
                SetConfig_Screen.this.finish();
            }
        });

        setRFConfigButton = findViewById(R.id.setRFConfigButton);
        setRFConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"setRFConfigButton: onClickListener");
                Intent intentFromSetConfigToSetRFConfig = new Intent(SetConfig_Screen.this,
                        SetRFConfig_Screen.class);
                startActivity(intentFromSetConfigToSetRFConfig);
                SetConfig_Screen.this.finish();
            }
        });

        // This path saves only the tag-inventory choice before leaving, not the antenna id.
        setPreFilterButton = findViewById(R.id.setPreFiltersButton);
        setPreFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchAndSaveAdvancedSingulationControl();
                Intent intentFromSetConfigToSetPreFilter = new Intent(SetConfig_Screen.this,
                        SetPreFilter_Screen.class);
                startActivity(intentFromSetConfigToSetPreFilter);
                SetConfig_Screen.this.finish();
            }
        });

        setSingulationControlButton = findViewById(R.id.singControlButton);
        setSingulationControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"setSingulationControlButton: onClickListener");
                fetchAndSaveAdvancedSingulationControl();
                Intent intentFromSetConfigToSetSingulation = new Intent(SetConfig_Screen.this,
                        SetSingulation_Screen.class);
                startActivity(intentFromSetConfigToSetSingulation);
                SetConfig_Screen.this.finish();
            }
        });

        // Like the RF button, the trigger and report buttons leave without saving either spinner
        // choice.
        setTriggerParamsButton = findViewById(R.id.setTriggerButton);
        setTriggerParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"setTriggerParamsButton: onClickListener");
                Intent intentFromSetConfigToSetTriggerParams = new Intent(SetConfig_Screen.this
                        ,SetTriggerParam_Screen.class);
                startActivity(intentFromSetConfigToSetTriggerParams);
                SetConfig_Screen.this.finish();
            }
        });

        setReportParamsButton = findViewById(R.id.setReportParamButton);
        setReportParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"setReportParamsButton: onClickListener");
                Intent intentFromSetConfigToSetReportParams = new Intent(SetConfig_Screen.this,
                        SetReportParam_Screen.class);
                startActivity(intentFromSetConfigToSetReportParams);
                SetConfig_Screen.this.finish();
            }
        });

        applyConfigButton = findViewById(R.id.applyConfigButton);
        applyConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"applyConfigButton: onClickListener");
                // Both choices are written to Config first, so QRSApplyConfig receives the antenna
                // just picked. If the spinner was never built, the antenna id already stored in
                // Config is sent instead.
                fetchAndSaveAntennaID();
                fetchAndSaveAdvancedSingulationControl();
                int ret = QRSAppStatemachine.getSMInstance().QRSApplyConfig(
                        Config.getConfigInstance().getConfigAntennaID());
                // The toast reflects only the immediate return code. Navigation to Config_Screen
                // happens whatever that code is.
                sendToastMessage(ret);
                Intent intentFromSetConfigToConfig = new Intent(SetConfig_Screen.this,
                        Config_Screen.class);
                startActivity(intentFromSetConfigToConfig);
                SetConfig_Screen.this.finish();
            }
        });

    }

    /**
     * Matches the top arrow: Config_Screen is started fresh and no spinner choice is saved.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Config_Screen.class);
        startActivity(intent);
        SetConfig_Screen.this.finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        // Registration happens before the state check, so UIHandler sees this screen even when the
        // spinners are skipped.
        UIHandler.getInstance().setCurrActivity(this);
        int readerState = QRSAppStatemachine.getSMInstance().getQrsState();
        Log.d(TAG, "onPostResume readerState = " + readerState);
        // spinners are only filled once the reader state reaches 2
        if (readerState < QRSAppStatemachine.STATE_REGISTERED) {
            return;
        }

        // Spinners are rebuilt with fresh adapters on every qualifying resume, so their selections
        // are taken from Config rather than from earlier widget state.
        updateTagInventoryStateSpinner(
                Config.getConfigInstance().getAdvancedSingulationControl());

        updateAntennaIdSpinner(Config.getConfigInstance().getConfigAntennaID());
    }

    /**
     * Position 0 is "YES" and position 1 is "NO". A true value selects 0 and a false value selects
     * 1, the same mapping that fetchAndSaveAdvancedSingulationControl reads back.
     */
    private void updateTagInventoryStateSpinner(boolean preFilledVal) {
        tagInvStateSpinner = findViewById(R.id.tagInvStateSpinner);
        List<String> options = Arrays.asList(new String[]{"YES", "NO"});
        ArrayAdapter<String> tagInvetoryStateAdapter=new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, options);
        tagInvStateSpinner.setAdapter(tagInvetoryStateAdapter);
        if (preFilledVal) {
            tagInvStateSpinner.setSelection(0);
        } else {
            tagInvStateSpinner.setSelection(1);
        }
    }

    /**
     * Offers only ids 0 and 1, and the spinner position doubles as the antenna id. A cached id of
     * 1 selects position 1, so a cached id outside 0..1 is not a valid position. With nothing
     * cached, the spinner keeps its default first entry.
     */
    private void updateAntennaIdSpinner(QRSAntennaID cachedAntId) {
        antennaIdSpinner = findViewById(R.id.antennaIdSpinner);
        String[] antennaID_array = {UtilityMethods.AntennasIdToString(0),
                UtilityMethods.AntennasIdToString(1)};
        ArrayAdapter<String> antennaIDArrayAdapter=new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, antennaID_array);
        antennaIdSpinner.setAdapter(antennaIDArrayAdapter);
        if (cachedAntId != null) {
            antennaIdSpinner.setSelection(cachedAntId.getAntenna_id());
        }
    }

    /**
     * Example: with position 1 selected, this stores new QRSAntennaID(1). It returns without
     * touching Config when the spinner has not been built.
     */
    public void fetchAndSaveAntennaID() {
        if (antennaIdSpinner == null) {
            return;
        }
        Config.getConfigInstance().setConfigAntennaID(new QRSAntennaID(antennaIdSpinner.
                getSelectedItemPosition()));
    }

    /**
     * Position 0 ("YES") stores true and any other position stores false. A null spinner leaves
     * the stored value unchanged.
     */
    public void fetchAndSaveAdvancedSingulationControl() {
        if (tagInvStateSpinner == null) {
            return;
        }
        boolean AdvancedSingulationControlSel;
        if (tagInvStateSpinner.getSelectedItemPosition() == 0) {
            AdvancedSingulationControlSel = true;
        } else {
            AdvancedSingulationControlSel = false;
        }
        Config.getConfigInstance().settagAdvancedSingulationControl(
                AdvancedSingulationControlSel);
    }

    /**
     * Maps the apply result to a toast. Each listed code has its own message, and any other value,
     * including success, keeps "REQUEST_PROCESSING". The application context is used because this
     * activity finishes right after the toast is shown.
     */
    private void sendToastMessage(int status)
    {
        CharSequence toastMsg = "REQUEST_PROCESSING";
        switch (status) {
            case 3:
                toastMsg = "LIC_INVALID, INSTALL LICENSE";
                break;
            case 17:
                toastMsg = "INCORRECT STATE";
                break;
            case 1:
                toastMsg = "OPERATION IN PROGRESS, WAIT";
                break;
            case 16:
                toastMsg = "Reader Uninitialized";
                break;
            case 51:
                toastMsg = "UTC Time Error for Periodic Trigger";
                break;
            case 50:
                toastMsg = "UNSPECIFIED_ERROR";
                break;
            default:
                break;
        }
        Toast toast = Toast.makeText(getApplicationContext(),toastMsg,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Reports the final outcome of an apply: false gives "CONFIG FAILED" and true gives "CONFIG
     * APPLIED". It reads no fields, so the spinners' state does not matter here.
     */
    public void onConfigApplied(boolean status)
    {
        CharSequence toastMsg = "CONFIG APPLIED";
        if (status == false) {
            toastMsg = "CONFIG FAILED";
        }
        Toast toast = Toast.makeText(getApplicationContext(),toastMsg,
                Toast.LENGTH_SHORT);
        toast.show();
    }
}
