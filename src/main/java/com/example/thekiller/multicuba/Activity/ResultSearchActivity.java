/*
 * ResultSearchActivity shows the phone-search results that MainActivity.showSearchResult passes in
 * the "results" and "phone" extras. It lists them through SearchResultAdapter, with the phone in
 * the title and an up arrow that acts as back.
 */
package com.example.thekiller.multicuba.Activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import com.example.thekiller.multicuba.Adapter.Main.SearchResultAdapter;
import com.example.thekiller.multicuba.Adapter.Main.SearchResultItem;
import com.example.thekiller.multicuba.R;

import java.util.ArrayList;

public class ResultSearchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_search);

        ActionBar actionBar = getSupportActionBar();
        // This assumes the theme provides a support action bar; otherwise getSupportActionBar
        // returns null.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Buscar: " + getIntent().getStringExtra("phone"));

        // The cast is unchecked; the only sender shown puts an ArrayList of SearchResultItem under
        // this key.
        ArrayList<SearchResultItem> searchResult =  (ArrayList<SearchResultItem>)
                getIntent().getSerializableExtra("results");

        ListView listView = findViewById(R.id.result_listview);
        listView.setAdapter(new SearchResultAdapter(this, searchResult));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow behaves like back, so it returns to MainActivity instead of
                // starting a new copy.
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
