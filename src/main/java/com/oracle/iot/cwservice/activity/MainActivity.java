package com.oracle.iot.cwservice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.oracle.iot.cwservice.R;
import com.oracle.iot.cwservice.service.WorkerService;

/**
 * Main acivity.
 */
public final class MainActivity extends AppCompatActivity {
    
    /**
     * Responsible for printing the device information.
     */
    private DeviceInfoPrinter deviceInfoPrinter;
    
    /**
     * Responsible for printing out/err output.
     */
    private OutputPrinter outputPrinter;
    
    /**
     * Starts the service in an unbound fashion (to stay running in the background)
     * and initializes the printers.
     * 
     * @param savedInstanceState ignored
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The service is started as well as bound. It keeps running after onStop unbinds the
        // printer.
        startService(new Intent(this, WorkerService.class));
        deviceInfoPrinter = new DeviceInfoPrinter(MainActivity.this, findViewById(R.id.device_info));
        RecyclerView outputView = (RecyclerView) findViewById(R.id.output);
        outputPrinter = new OutputPrinter(MainActivity.this, outputView);
    }

    /**
     * starts the printers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // start here and stop in onStop come in pairs, so each bind made by the printer is matched
        // by exactly one unbind.
        deviceInfoPrinter.start();
        outputPrinter.start();
    }

    /**
     * stops the printers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        deviceInfoPrinter.stop();
        outputPrinter.stop();
    }

    /**
     * Creates the settings menu.
     * 
     * @param menu menu to initialize
     * @return {@code true}, so that the menu is displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Handles menu item selection.
     * 
     * @param item menu item
     * @return {@code true} if the menu item was handled; {@code false} otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // ret starts true so the settings item counts as handled. Other items, including Home/Up,
        // go to the superclass.
        boolean ret = true;
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }
}
