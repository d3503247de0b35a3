package com.welrovan.smart.android.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welrovan.smart.android.R;

import org.json.JSONObject;

/**
 * The clock widget's place line: the city the user picked, else the city and country that the
 * country lookup stored. Tapping it picks a city from the city database.
 */
public class WeatherLayout extends TextView {

    public WeatherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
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
                city = new JSONObject(ip.getString("ip_data", "{}")).getJSONObject("city").getString("name");
            } catch (Exception ignored) {
            }
            place = city.isEmpty() ? country : country.isEmpty() ? city : city + ", " + country;
        }
        setText(place.isEmpty() ? getContext().getString(R.string.weather_choose_place) : place);
    }
}
