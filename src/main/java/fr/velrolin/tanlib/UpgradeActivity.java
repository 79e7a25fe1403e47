package fr.velrolin.tanlib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Forced-upgrade screen that MainActivity opens when the installed version is below the minimum
 * one: it says that an update is required, and its button opens this package's store page.
 */
public class UpgradeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        findViewById(R.id.activity_upgrade_install_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same store page as MainActivity's update dialog: the store app, else the web store.
                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }
}
