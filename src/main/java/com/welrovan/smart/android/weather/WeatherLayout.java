/*
 * Shows the place on the clock widget's weather line and lets a tap change it. load reads the city
 * the user picked from the "weather" preferences, otherwise builds a city and country from the
 * "GameZop" preferences' country code and stored lookup data. onResume and a pick from the list
 * both call load again. A tap opens a search dialog whose search button queries the city database
 * and opens a second dialog of results; choosing one stores it as "Name, Country" and reloads.
 */
package com.welrovan.smart.android.weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.dytheme.api.DyApiService;
import com.welrovan.smart.android.weather.util.CloudDatabaseHelper;
import com.welrovan.smart.android.weather.util.DatabaseUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * The clock widget's place line: the city the user picked, else the city and country that the
 * country lookup stored. Tapping it picks a city from the city database.
 */
public class WeatherLayout extends TextView {

    public WeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> choosePlace());
    }

    public void onResume() {
        load();
    }

    public void load() {
        String place = getContext().getSharedPreferences("weather", Context.MODE_PRIVATE).getString("city", null);
        if (place == null) {
            SharedPreferences ip = getContext().getSharedPreferences("GameZop", Context.MODE_PRIVATE);
            String country = ip.getString("countryCode", "");
            String city = "";
            try {
                // Any failure reading or parsing ip_data, or a missing city object, leaves city
                // empty rather than breaking the line.
                city = DyApiService.INSTANCE.getName(new JSONObject(ip.getString("ip_data", "{}")).getJSONObject("city"));
            } catch (Exception ignored) {
            }
            // E.g. city "Paris" and country "FR" give "Paris, FR"; either one alone shows by
            // itself; both empty leave an empty place.
            place = city.isEmpty() ? country : country.isEmpty() ? city : city + ", " + country;
        }
        setText(place.isEmpty() ? getContext().getString(R.string.weather_choose_place) : place);
    }

    private void choosePlace() {
        EditText query = new EditText(getContext());
        query.setHint(R.string.weather_city_hint);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.weather_choose_place)
                .setView(query)
                .setPositiveButton(android.R.string.search_go, (d, w) -> showCities(CloudDatabaseHelper.INSTANCE.searchCity(getContext(), query.getText().toString())))
                .show();
    }

    private void showCities(List<DatabaseUtils.City> cities) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        // Each row's text is also the value stored on a pick, so the tapped position maps straight
        // back through the adapter.
        for (DatabaseUtils.City city : cities) adapter.add(city.getName() + ", " + city.getCountry());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.weather_choose_place)
                .setAdapter(adapter, (d, which) -> {
                    getContext().getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
                            .putString("city", adapter.getItem(which)).apply();
                    load();
                })
                .show();
    }
}
