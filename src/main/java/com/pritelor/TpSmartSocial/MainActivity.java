package com.pritelor.TpSmartSocial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.call.session.CallSessionState;
import app.provision.ProvisionManager;
import app.provision.ProvisionResult;

import com.fenmeza.NewDashboard.ConnectActivity;

import java.util.UUID;

/**
 * The launcher: the dial pad and the contact search, one shown at a time, and the register item
 * that opens the VPN dashboard.
 */
public class MainActivity extends AppCompatActivity implements DialerCallbackListener {

    public static volatile boolean ringingNotified = false;
    /**
     * Index of the serverInfoLines entry the dial pad footer shows.
     */
    public static int serverInfoIndex = 0;
    public static String[] serverInfoLines = {""};
    public static SharedPreferences appPrefs;
    private static MenuItem registerMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        ProvisionResult result = ProvisionManager.loadServerConfig(this);
        if (result != null && !result.servers.isEmpty()) {
            serverInfoLines = new String[result.servers.size()];
            for (int i = 0; i < serverInfoLines.length; i++) {
                serverInfoLines[i] = result.servers.get(i).getName();
            }
        } else {
            serverInfoLines = new String[]{getString(R.string.app_name)};
        }
        CallSessionState.currentSession = UUID.randomUUID().toString();
        CallSessionState.sessionMode = 2;
        setContentView(R.layout.activity_main);
        findViewById(R.id.show_dialpad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(DialpadFragment.newInstance(""));
            }
        });
        findViewById(R.id.show_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(ContactSearchFragment.newInstance(""));
            }
        });
        if (savedInstanceState == null) {
            show(DialpadFragment.newInstance(""));
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        registerMenuItem = menu.findItem(R.id.action_register);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_register) {
            startActivity(new Intent(this, ConnectActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void showRegisterMenu() {
        if (registerMenuItem != null) {
            registerMenuItem.setVisible(true);
        }
    }

    @Override
    public void onCallRequest(String number) {
        show(DialpadFragment.newInstance(number));
    }
}
