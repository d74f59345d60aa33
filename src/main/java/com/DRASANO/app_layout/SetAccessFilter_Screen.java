/*
 * Lists the stored access filters in a RecyclerView and sends the user to an editor for a new or
 * existing filter, or back to Access_Screen. The list adapter is sized from Config's access-filter
 * count when the screen is created. The add button is hidden once that count reaches Config's
 * maximum. Every navigation starts the target screen and then finishes this one. The pause/resume
 * overrides register this activity with UIHandler only while it is in the foreground.
 */
package com.DRASANO.app_layout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.DRASANO.Configs.Config;

public class SetAccessFilter_Screen extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    RecyclerView rvAccessFilter;
    ImageView myArrow;
    SimpleListAdapter accessFilterAdapter;
    Button addNewAccessFilterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_set_access_filter_screen);

        // The adapter gets this activity, the row layout and the current access-filter count as
        // its row count.
        accessFilterAdapter = new SimpleListAdapter(this,R.layout.item_simple_list_button_data,
                Config.getConfigInstance().getNumAccessFilter());

        rvAccessFilter = findViewById(R.id.rv_access_filter_list);
        rvAccessFilter.setAdapter(accessFilterAdapter);
        rvAccessFilter.setLayoutManager(new LinearLayoutManager(this));

        myArrow = findViewById(R.id.my_arrow);
        myArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFromAccessFilterToAccess = new Intent(SetAccessFilter_Screen.this,
                        Access_Screen.class);
                startActivity(intentFromAccessFilterToAccess);
                SetAccessFilter_Screen.this.finish();
            }
        });

        addNewAccessFilterButton = findViewById(R.id.addNewAccessFilterButton);
        // A new filter is opened with preFilled false and no accessFilterId extra, unlike
        // onAccessFilterButtonClick.
        addNewAccessFilterButton.setOnClickListener(view -> {
            Log.d(TAG, "addNewAccessFilterButton: onClickListener");
            Intent intent = new Intent(this, AccessFilter_Screen.class);
            intent.putExtra("preFilled",false);
            startActivity(intent);
            this.finish();
        });

        // Example: with a maximum of 4 and 4 filters stored, 4 >= 4 hides the button. INVISIBLE
        // keeps its space in the layout, and this check runs only once, in onCreate.
        if ((Config.getConfigInstance().getNumAccessFilter()) >= (Config.getConfigInstance().
                getMaxNumAccessFilter())) {
            addNewAccessFilterButton.setVisibility(View.INVISIBLE);
            return;
        }
    }

    /**
     * Opens the editor for an existing filter. The id plus preFilled true set it apart from the
     * add path, which sends only preFilled false.
     */
    void onAccessFilterButtonClick(final int accessFilterId) {
        Log.d(TAG, "access filter " + accessFilterId + ": onAccessFilterButtonClick");
        Intent intent = new Intent(this, AccessFilter_Screen.class);
        intent.putExtra("accessFilterId", accessFilterId);
        intent.putExtra("preFilled",true);
        startActivity(intent);
        SetAccessFilter_Screen.this.finish();
    }

    /**
     * Starts Access_Screen explicitly instead of using the default back behavior, then finishes,
     * the same as the top arrow.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, Access_Screen.class);
        startActivity(intent);
        SetAccessFilter_Screen.this.finish();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Cleared after super.onPause, so UIHandler holds no reference to this screen while it is
        // not in the foreground. onPostResume sets it again.
        UIHandler.getInstance().setCurrActivity(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(TAG, "onPostResume");
        UIHandler.getInstance().setCurrActivity(this);
    }
}
