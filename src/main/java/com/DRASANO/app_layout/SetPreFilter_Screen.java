/*
 * Lists stored pre-filters in a RecyclerView and lets the user open one for editing, add a new
 * one, or send the whole set to the reader. The list is sized from Config's pre-filter count, and
 * the add button is hidden once that count reaches Config's maximum. Sending goes through
 * QRSSetPreFilterConfig. A REQ_PROCESSED result keeps this screen open, leaving the return to
 * SetConfig_Screen to onConfigRequestSuccess, while onUnsupportedConfigIndication only shows a
 * toast. UIHandler holds this activity only between onPostResume and onPause.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DRASANO.Configs.Config;
import com.DRASANO.statemachine.QRSAppStatemachine;

public class SetPreFilter_Screen extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    RecyclerView rvPreFilter;
    ImageView myArrow;
    SimpleListAdapter preFilterAdapter;
    Button saveAllButton;
    Button addNewFilterButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_pre_filter_screen);

        preFilterAdapter = new SimpleListAdapter(this,
                R.layout.item_simple_list_button_data,
                Config.getConfigInstance().getNumPreFilter());

        rvPreFilter = findViewById(R.id.rv_prefilter_list);
        rvPreFilter.setAdapter(preFilterAdapter);
        rvPreFilter.setLayoutManager(new LinearLayoutManager(this));

        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFromSetPreFilterToSetConfig = new Intent(SetPreFilter_Screen.this,
                        SetConfig_Screen.class);
                startActivity(intentFromSetPreFilterToSetConfig);
                SetPreFilter_Screen.this.finish();
            }
        });

        saveAllButton = findViewById(R.id.saveAllFilter);
        saveAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "saveAllFilterButton: onClickListener");
                // The result decides whether to leave now. REQ_PROCESSED keeps the screen open,
                // and any other code returns to SetConfig_Screen at once without showing a
                // message.
                int ret = QRSAppStatemachine.getSMInstance().QRSSetPreFilterConfig();
                Log.d(TAG, "QRSSetPreFilterConfig() called: ret: " + ret);
                if (ret == QRSAppStatemachine.REQ_PROCESSED) {
                    return;
                }
                Intent intentFromSetPreFilterToSetConfig = new Intent(SetPreFilter_Screen.this,
                        SetConfig_Screen.class);
                startActivity(intentFromSetPreFilterToSetConfig);
                SetPreFilter_Screen.this.finish();
            }
        });

        addNewFilterButton = findViewById(R.id.addNewFilterButton);
        addNewFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "addNewFilterButton: onClickListener");
                Intent intentFromSetPreFilterToFilter = new Intent(SetPreFilter_Screen.this,
                        Filter_Screen.class);
                // A new filter gets preFilled false and no filterId extra, unlike onFilterClick.
                intentFromSetPreFilterToFilter.putExtra("preFilled", false);
                startActivity(intentFromSetPreFilterToFilter);
                SetPreFilter_Screen.this.finish();
            }
        });

        // The test is >=, so a count equal to or above the maximum hides the button. It is
        // evaluated once at creation, and INVISIBLE keeps the button's layout space.
        if ((Config.getConfigInstance().getNumPreFilter()) >= (Config.getConfigInstance().
                getMaxNumPrefilters())) {
            addNewFilterButton.setVisibility(View.INVISIBLE);
            return;
        }
    }

    /**
     * Opens Filter_Screen for an existing filter, passing its id together with preFilled true.
     */
    void onFilterClick(final int filterId) {
        Log.d(TAG, "filter " + filterId + ": onFilterClick");

        Intent intentFromSetPreFilterToFilter = new Intent(this,
                Filter_Screen.class);
        intentFromSetPreFilterToFilter.putExtra("filterId", filterId);
        intentFromSetPreFilterToFilter.putExtra("preFilled", true);
        startActivity(intentFromSetPreFilterToFilter);
        SetPreFilter_Screen.this.finish();
    }

    /**
     * Starts SetConfig_Screen explicitly and finishes, the same as the top arrow.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SetConfig_Screen.class);
        startActivity(intent);
        SetPreFilter_Screen.this.finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Cleared after super.onPause so UIHandler never points at a paused instance of this
        // screen.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);
    }

    /**
     * Only shows a toast. The screen stays open, with the list and buttons still usable.
     */
    public void onUnsupportedConfigIndication()
    {
        CharSequence toastMsg = "UNSUPPORTED CONFIG";
        Toast toast = Toast.makeText(getApplicationContext(), toastMsg,
                Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * Performs the same navigation as the arrow and the back button. It is the exit left open when
     * the save-all handler received REQ_PROCESSED.
     */
    public void onConfigRequestSuccess() {
        // come out to set config screen
        Intent intentFromSetPreFilterToSetConfig = new Intent(SetPreFilter_Screen.this,
                SetConfig_Screen.class);
        startActivity(intentFromSetPreFilterToSetConfig);
        SetPreFilter_Screen.this.finish();
    }
}
