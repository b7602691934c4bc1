/*
 * Shows a splash layout while the database is prepared, then opens HomeActivity. When
 * isNeedUpgradeDatabase reports nothing, the helper is built on the main thread. Otherwise an
 * AsyncTask builds it in the background, seeds default trainings once, and opens the home screen
 * only on success. The splash stays open until a local ACTION_FINISH broadcast arrives.
 */
package kz.fennovia.arabus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.DatabaseManager;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;

/**
 * Prepares the database, then opens HomeActivity. It stays open beneath it until HomeActivity
 * broadcasts ACTION_FINISH.
 */
public class SplashScreenActivity extends AppCompatActivity {

  /*region PRIVATE METHODS*/
  private void afterDatabaseInit() {
    HomeActivity.show(this);
  }

  private void setupDatabase() {
    // TextUtils.isEmpty treats null and "" alike, and both take the synchronous path.
    if (TextUtils.isEmpty(new DatabaseManager(this).isNeedUpgradeDatabase())) {
      DatabaseHelper.getInstance(this);
      afterDatabaseInit();
    } else {
      new AsyncTask<Void, Void, Boolean>() {
        private Exception error;

        @Override
        protected Boolean doInBackground(Void... params) {
          error = null;
          boolean result = false;
          try {
            DatabaseHelper.getInstance(SplashScreenActivity.this);
            // Seeding is guarded by a stored flag. The flag is set only after all five adds
            // succeed, so a failure partway leaves it false and the next launch tries again.
            if (!PreferencesHelper.getInstance().isDefaultTrainings(SplashScreenActivity.this)) {
              DatabaseHelper.getInstance(SplashScreenActivity.this).addTraining(9048);
              DatabaseHelper.getInstance(SplashScreenActivity.this).addTraining(2327);
              DatabaseHelper.getInstance(SplashScreenActivity.this).addTraining(13733);
              DatabaseHelper.getInstance(SplashScreenActivity.this).addTraining(25109);
              DatabaseHelper.getInstance(SplashScreenActivity.this).addTraining(37315);
              PreferencesHelper.getInstance().setDefaultTrainings(SplashScreenActivity.this, true);
            }
            // Reached only when nothing threw, so a false result always comes with error set.
            result = true;
          } catch (Exception e) {
            error = e;
          }
          return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
          try {
            // The exception itself is kept, so one without a message is shown too.
            if (error != null) {
              // When an error occurred, HomeActivity is not opened and the exception is displayed
              // instead.
              throw error;
            } else if (result) {
              afterDatabaseInit();
            }
          } catch (Exception e) {
            ExceptionHelper.getInstance().displayException(SplashScreenActivity.this, e);
          }
        }
      }.execute();
    }
  }

  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context pContext, Intent pIntent) {
      try {
        finish();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
  /*endregion*/

  /*region OVERRIDDEN METHODS*/
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash_screen);
    // Registered before setupDatabase can open HomeActivity, so the finish broadcast cannot arrive
    // first.
    LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_FINISH));
    setupDatabase();
  }

  @Override
  public void onDestroy() {
    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }
  /*endregion*/
}
