package ru.bravidor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Opened when version.php answers "2": this version of the app is out of date. The screen says so
 * and its button opens the store page that main's rating dialog also links to.
 */
public class update extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Обновление");
    }

    public void DoUpdate(View view) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsController.linkServer + "api/AndroidAPI/market.php"));
        startActivity(market);
    }
}
