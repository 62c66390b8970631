/*
 * Shows the sorted country list with one two-line row per country, name above code. A tap returns
 * that row to the calling activity as its result and closes this screen.
 */
package com.app.call_for_user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the countries; the one picked goes back as "country" (its name) and "code" ("+91").
 */
public class CountryListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);
        // The same list feeds the adapter and the click handler, so a click's position indexes the
        // row that was shown. It is final so the anonymous listener can capture it.
        final ArrayList<HashMap<String, Object>> countries = CountryList.getCountries();
        ListView list = findViewById(R.id.country_list);
        // The keys and view ids pair up by position: "name" goes into text1 and "code" into text2.
        list.setAdapter(new SimpleAdapter(this, countries, android.R.layout.simple_list_item_2,
                new String[]{"name", "code"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("country", (String) countries.get(position).get("name"));
                data.putExtra("code", (String) countries.get(position).get("code"));
                // The result is set before finish so the caller receives RESULT_OK with both
                // extras; leaving by Back sets no result here.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
