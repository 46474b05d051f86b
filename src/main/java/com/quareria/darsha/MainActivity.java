/*
 * Hosts the app's single screen and brings it up in stages: onCreate sets the default font,
 * reschedules the daily alarm to ServiceStarter and starts DatabaseLoadTask. The task checks for
 * the database and free space on the UI thread, prepares the database in the background, then
 * builds the layout, drawer, first page and ad in setupUi. The fields database, navigationDrawer
 * and progressDialog are shared between the activity and the task, and onCreateOptionsMenu relies
 * on navigationDrawer staying null until setupUi runs. onNewIntent shows alerts delivered with
 * SERVICE_ALERT_ACTION, and permission results for request 101 are handled in
 * onRequestPermissionsResult.
 */
package com.quareria.darsha;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.quareria.darsha.hashtomRiazi.R;
import com.quareria.darsha.service.ServiceStarter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    /**
     * Assigned by DatabaseLoadTask, which closes it and sets it back to null in setupUi once
     * preparation is done.
     */
    public DbHelper database;
    /**
     * Stays null until setupUi has inflated the layout; onCreateOptionsMenu checks for that null.
     */
    private NavigationDrawerFragment navigationDrawer;
    /**
     * Assigned only when the database must be created first, so it stays null when the database
     * already exists.
     */
    private ProgressDialog progressDialog;

    // Schedules a daily broadcast to ServiceStarter at a random time between 10:01 and 17:50.
    public static void scheduleDailyAlert(Context context) {
        Intent itSetAlert = new Intent(context, ServiceStarter.class);
        itSetAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so calling
        // this on every onCreate moves the single alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, itSetAlert, PendingIntent.FLAG_CANCEL_CURRENT);
        Random random = new Random();
        Calendar calendar = Calendar.getInstance();
        // Example: nextInt(8) returning 3 and nextInt(50) returning 0 give hour 13 and minute 1,
        // so the alarm is set for 13:01:00 today.
        calendar.set(Calendar.HOUR_OF_DAY, random.nextInt(8) + 10);
        calendar.set(Calendar.MINUTE, random.nextInt(50) + 1);
        calendar.set(Calendar.SECOND, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // The alarm repeats once a day. If the chosen time has already passed today,
        // AlarmManager fires right away. RTC does not wake the device; a missed alarm is
        // delivered at the next wake-up.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void showAlertDialog(String title, String message) {
        // The neutral button only dismisses the dialog; nothing else reacts to it.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setNeutralButton("بستن", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in onCreate to
        // views inflated later through this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void updateActionBarHomeButton(boolean selected) {
        // Does nothing when there is no support action bar; the home icon is turned off whether
        // the bar is shown or hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            if (selected) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    }

    public boolean hasStoragePermissions(Context context) {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23, permissions are granted at install time, so the method returns true.
            if (context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                // Besides returning false, the method shows a toast whenever either storage
                // permission is missing.
                Toast.makeText(getApplicationContext(), "دسترسی ها را کنترل کنید", Toast.LENGTH_LONG).show();
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    public void enableHomeAsUp() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * super.onBackPressed is never called, so back always asks for confirmation; the positive
     * button finishes the activity and the negative button only closes the dialog.
     */
    public void onBackPressed() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("خروج از برنامه").setMessage("آیا مایل به خروج از برنامه هستید؟").setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        }).setNegativeButton("خیر", null).show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font has to be configured before setupUi inflates the layout, or the views keep the
        // system font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/IRANSansMobile.ttf").setFontAttrId(R.attr.fontPath).build());
        scheduleDailyAlert(this);
        // The content view is not set here; it is set only in setupUi after the database task
        // completes.
        new DatabaseLoadTask().execute();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Before setupUi runs, or while the drawer is open, the default menu is used and the up
        // arrow is not enabled.
        if (this.navigationDrawer == null || this.navigationDrawer.isDrawerOpen()) {
            return super.onCreateOptionsMenu(menu);
        }
        if (PageFragment.isKitKatOrLater()) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        enableHomeAsUp();
        return true;
    }

    protected void onDestroy() {
        // Removes the temp.mp3 left in the app's files directory so it does not outlast the
        // activity.
        File file = new File(getApplicationContext().getFilesDir().getPath() + "/temp.mp3");
        if (file.exists()) {
            file.delete();
        }
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        if ("SERVICE_ALERT_ACTION".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            String title = extras.getString("title");
            String message = extras.getString("alert");
            // Both null and whitespace-only messages are ignored; a missing title is still passed
            // on to the dialog.
            if (!(message == null || message.trim().isEmpty())) {
                showAlertDialog(title, message);
            }
        }
        super.onNewIntent(intent);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 101 is the request code that setupUi uses when it asks for the two storage
            // permissions.
            case 101:
                boolean isAllPermissionsGranted = true;
                for (int r : grantResults) {
                    // One denied permission makes the whole request count as denied.
                    isAllPermissionsGranted = isAllPermissionsGranted && r == PackageManager.PERMISSION_GRANTED;
                }
                // An empty result array, which comes back when the request is interrupted, counts
                // as a denial. Example: results {GRANTED, DENIED} make the flag false, so the
                // toast is shown.
                if (grantResults.length == 0 || !isAllPermissionsGranted) {
                    Toast.makeText(getApplicationContext(), "دسترسی ها را کنترل کنید", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * AsyncTask runs onPreExecute on the UI thread, then doInBackground on a worker thread, then
     * onPostExecute back on the UI thread, which hands over to setupUi.
     */
    private class DatabaseLoadTask extends AsyncTask<Void, Void, Void> {
        private DatabaseLoadTask() {
        }

        protected Void loadDatabase(Void... params) {
            // Replaces the DbHelper created in onPreExecute, which was only used to check whether
            // the database exists.
            MainActivity.this.database = new DbHelper(MainActivity.this);
            try {
                MainActivity.this.database.prepareDatabase();
                return null;
            } catch (IOException e) {
                // A failed preparation throws an Error out of the background thread, which ends
                // the app instead of leaving it without data.
                throw new Error("Unable to create database.");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadDatabase(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            setupUi(result);
        }

        protected void onPreExecute() {
            MainActivity.this.database = new DbHelper(MainActivity.this);
            // When the database already exists, no space check and no progress dialog happen, and
            // loading goes straight on.
            if (!MainActivity.this.database.databaseExists()) {
                // The database has to be created first; at least 44 MB of free space is needed.
                if ((Environment.getDataDirectory().getUsableSpace() / 1024) / 1024 < 44) {
                    new AlertDialog.Builder(MainActivity.this).setIcon(android.R.drawable.ic_menu_close_clear_cancel).setTitle("خطا").setMessage("فضای خالی کافی برای اجرای برنامه موجود نیست. (44Mb)\nپس از بررسی برنامه را دوباره اجرا کنید.").setCancelable(false).setPositiveButton("خروج", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    }).show();
                    // Cancelling the task means onPostExecute, and so setupUi, is not called; the
                    // dialog cannot be cancelled, and its exit button finishes the activity.
                    cancel(false);
                } else {
                    MainActivity.this.progressDialog = ProgressDialog.show(MainActivity.this, "در حال اجرا...", "در حال پردازش اطلاعات، لطفاً صبر کنید...", false, false);
                }
            }
        }

        protected void setupUi(Void result) {
            // The helper is closed and cleared once loading is done, so the database field is null
            // for the rest of the activity's life.
            if (MainActivity.this.database != null) {
                MainActivity.this.database.close();
                MainActivity.this.database = null;
            }
            File oldDb = MainActivity.this.getDatabasePath("hashtomriazi.dat");
            // A failed delete of the old database file is only logged and does not stop setup.
            if (oldDb.exists() && !oldDb.delete()) {
                Log.v(getClass().getName(), "Old DB delete failed!");
            }
            MainActivity.this.setContentView(R.layout.activity_main);
            // The volume keys control media volume while this activity is shown.
            MainActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            MainActivity.this.navigationDrawer = (NavigationDrawerFragment) MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
            MainActivity.this.navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) MainActivity.this.findViewById(R.id.drawer_layout));
            // The container always starts on the page created with the id "1".
            MainActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.container, PageFragment.newInstance("1")).commit();
            AdView adView = (AdView) MainActivity.this.findViewById(R.id.adView);
            // The ad view stays GONE until an ad actually loads. It becomes VISIBLE only in
            // onAdLoaded.
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                public void onAdFailedToLoad(int errorCode) {
                    adView.setVisibility(View.GONE);
                    super.onAdFailedToLoad(errorCode);
                }

                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
            // Dismissed only after the layout and ad are set up; it is null when the database
            // already existed.
            if (MainActivity.this.progressDialog != null) {
                MainActivity.this.progressDialog.dismiss();
            }
            // hasStoragePermissions also shows its toast here, and the result of this request
            // comes back through onRequestPermissionsResult with code 101.
            if (!MainActivity.this.hasStoragePermissions(MainActivity.this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
            }
        }
    }
}
