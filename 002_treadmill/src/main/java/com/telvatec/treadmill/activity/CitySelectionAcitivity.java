/*
 * Lets the user drill down a three-level location hierarchy in a grid and hands the chosen entry's
 * name and weather code back to the caller. onCreate loads the top-level rows from WeatherCode_db
 * into the list field and an ArrayAdapter. A click on a type 1 or type 2 row replaces both with
 * the clicked row's children and replays the item animation. A click on a type 3 row finishes the
 * screen with RESULT_OK.
 */
package com.telvatec.treadmill.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.City;
import com.telvatec.treadmill.db.WeatherCode_db;

import java.util.ArrayList;

/**
 * 城市选择界面类
 */
public class CitySelectionAcitivity extends BaseActivity {

    private static final String TAG = "CitySelectionAcitivity";
    private GridView mGridView;
    /**
     * Holds the level currently on screen. The click handler indexes it by position, so it must
     * always be replaced together with the adapter contents.
     */
    private ArrayList<City> list;
    private ArrayAdapter<City> adapter;
    private WeatherCode_db db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_city);
        mGridView = findViewById(R.id.gridView);
        // A transparent selector hides the default pressed/selected highlight on grid cells.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Built with only a row layout, so each cell shows the City object's toString() text.
        adapter = new ArrayAdapter<>(this, R.layout.gridview_city_item);

        db = new WeatherCode_db(this);
        list = db.getProvinces();

        adapter.addAll(list);
        mGridView.setAdapter(adapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // type decides the branch below: 1 and 2 descend one level using the row's id as
                // parent key, 3 returns a result, and any other value does nothing.
                int type = list.get(position).type;
                String attr1 = list.get(position).id;

                Log.d(TAG, list.get(position).name);

                if (type == 1) {
                    // list is reassigned before the adapter is refilled so later positions still
                    // line up with what is drawn.
                    list = db.getCitys(attr1);
                    adapter.clear();
                    adapter.addAll(list);
                    // Installs a fresh layout animation so the newly loaded rows animate in.
                    startAnimation();
                } else if (type == 2) {
                    list = db.getDistricts(attr1);
                    adapter.clear();
                    adapter.addAll(list);
                    startAnimation();
                } else if (type == 3) {
                    String weatherCode = list.get(position).weatherCode;
                    String cityName = list.get(position).name;
                    Log.d(TAG, "weatherCode=" + weatherCode);
                    Intent intent = new Intent();
                    intent.putExtra("CityName", cityName);
                    intent.putExtra("WeatherCode", weatherCode);
                    // The caller receives the extras "CityName" and "WeatherCode" from the clicked
                    // row; finish() then closes the picker.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    private void startAnimation() {
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.list_anim);
        LayoutAnimationController controller = new LayoutAnimationController(
                animation);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        // The delay is a fraction of the animation duration: each cell starts 0.2 of a duration
        // after the previous one in normal order.
        controller.setDelay(0.2f);
        mGridView.setLayoutAnimation(controller);
    }

    @Override
    public boolean canCreateSportData() {
        return false;
    }

}
