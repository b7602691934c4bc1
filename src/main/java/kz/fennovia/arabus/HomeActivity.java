/*
 * Shows the app's main screen: a navigation drawer that swaps one fragment into the content area
 * and sets the toolbar for it, plus the purchase flow for the full version. onCreate picks the
 * first screen, builds a BillingProcessor only when the full version is not already stored, and
 * listens for local ACTION_PURCHASE requests. After billing initializes, owned purchases are
 * loaded on a background thread, and only then are purchase requests accepted. Ownership is
 * written to PreferencesHelper and announced with ACTION_PURCHASED. Touches outside a focused
 * EditText hide the keyboard, and a double back press closes this screen and the splash screen.
 */
package kz.fennovia.arabus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;

/**
 * Hosts the drawer screens and the full-version billing flow. It reacts to ACTION_PURCHASE and
 * announces ownership with ACTION_PURCHASED.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler {
  /*region STATIC MEMBERS*/
  private static final String SKU_FULL_VERSION = "kz.fennovia.arabus.fullversion";

  /**
   * Start UI
   *
   * @param context
   */
  public static void show(@NonNull final Context context) {
    // Starts a new activity from the given context with no extras, so the search field is not
    // focused on open.
    context.startActivity(new Intent(context, HomeActivity.class));
  }
  /*endregion*/

  /*region VARIABLES*/
  //region PRIVATE
  private EditText mDictionaryToolbar;
  private DrawerLayout mDrawer;
  /**
   * Time of the last back press that did not close the drawer. Zero means no earlier press, so the
   * first press only shows the hint.
   */
  private long mBackButtonPressTimeMillis;
  private NavigationView mNavigationView;
  /**
   * Stays false until owned purchases have been loaded in onBillingInitialized. It is written on
   * that worker thread and read by the purchase receiver.
   */
  private boolean mIsPurchasesInfoSynchronized;
  //endregion

  //region PROTECTED
  protected InputMethodManager mIMM;
  //endregion

  //region PUBLIC
  public Toolbar mToolbar;
  //endregion
  /*endregion*/

  /*region OVERRIDDEN METHODS*/
  @Override
  public void onBillingError(final int pErrorCode, final Throwable pThrowable) {
    // Errors without a throwable are dropped. The message is wrapped in a plain Exception so that
    // displayException gets the type it takes.
    if (pThrowable != null) {
      try {
        throw new Exception(pThrowable.getLocalizedMessage());
      } catch (Exception e) {
        ExceptionHelper.getInstance().displayException(this, e);
      }
    }
  }

  @Override
  public void onBillingInitialized() {
    try {
      // Loading owned purchases from Google runs on a new thread rather than the main thread, and
      // failures are only printed.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            mIsPurchasesInfoSynchronized = mBillingProcessor.loadOwnedPurchasesFromGoogle();
            // This also broadcasts ACTION_PURCHASED when the full version turns out to be owned.
            updatePurchaseInfo();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }).start();
    } catch (Exception e) {
      ExceptionHelper.getInstance().displayException(this, e);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    mToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    // The input manager is needed before the focus-search branch below and by closeKeyboard.
    mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    mDictionaryToolbar = mToolbar.findViewById(R.id.dictionaryToolbar);
    mBackButtonPressTimeMillis = 0;

    mIsPurchasesInfoSynchronized = false;
    mDrawer = findViewById(R.id.drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.open_menu, R.string.close_menu);
    mDrawer.addDrawerListener(toggle);
    toggle.syncState();

    mNavigationView = findViewById(R.id.nav_view);
    mNavigationView.setNavigationItemSelectedListener(this);
    Intent intent = getIntent();
    // When launched with EXTRA_FOCUS_SEARCH, the search field gets focus and the keyboard is
    // forced open. The extra is reset on the stored intent first, so later getIntent() reads in
    // this instance see false.
    if (getIntent().getBooleanExtra(Constants.EXTRA_FOCUS_SEARCH, false)) {
      intent.putExtra(Constants.EXTRA_FOCUS_SEARCH, false);
      setIntent(intent);
      mDictionaryToolbar.requestFocus();
      mIMM.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    // Only a fresh start picks a screen here. On recreation the fragment manager restores the
    // fragment, and onRestoreInstanceState restores the toolbar.
    if (savedInstanceState == null) {
      if (mNavigationView.getMenu() != null) {
        MenuItem menuItem = mNavigationView.getMenu().findItem(PreferencesHelper.getInstance().isAboutShow(this) ? R.id.aboutApp : R.id.dictionary);
        if (menuItem != null) {
          menuItem.setChecked(true);
          executeMenuItemClick(menuItem.getItemId());
        }
      }
      PreferencesHelper.getInstance().setAboutShow(this, false);
    }

    // When the full version is already stored or billing is unavailable, mBillingProcessor stays
    // null. The purchase receiver then reports billing_not_available, and onActivityResult falls
    // through to super.
    if (!PreferencesHelper.getInstance().isFullVersion(this)) {
      if (BillingProcessor.isIabServiceAvailable(this)) {
        mBillingProcessor = new BillingProcessor(this, getString(R.string.license_key), this);
      }
    }

    // Registered last, after the drawer and billing are set up. It is unregistered in onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_PURCHASE));
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

    if (mBillingProcessor != null) {
      mBillingProcessor.release();
    }
    super.onDestroy();
  }

  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem pMenuItem) {
    try {
      executeMenuItemClick(pMenuItem.getItemId());
    } catch (Exception e) {
      ExceptionHelper.getInstance().displayException(this, e);
    }
    // The drawer is closed even if switching screens threw, and the item is always reported as
    // handled.
    mDrawer.closeDrawer(GravityCompat.START);
    return true;
  }

  @Override
  public void onProductPurchased(String pProduct, TransactionDetails pDetails) {
    try {
      // Preferences are refreshed from the processor first, so the dialog appears only if the
      // purchased SKU really is the full version.
      updatePurchaseInfo();
      if (PreferencesHelper.getInstance().isFullVersion(this)) {
        new AlertDialog
            .Builder(this)
            .setTitle(getString(R.string.congratulations))
            .setMessage(getString(R.string.full_version_info))
            .setCancelable(true)
            .setNegativeButton(R.string.thank_you, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface pDialogInterface, int pI) {
                pDialogInterface.dismiss();
              }
            })
            .create()
            .show();
      }
    } catch (Exception e) {
      ExceptionHelper.getInstance().displayException(this, e);
    }
  }

  @Override
  public void onPurchaseHistoryRestored() {
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState != null) {
      Menu menu = mNavigationView.getMenu();
      if (menu != null) {
        final int count = menu.size();
        MenuItem item;
        // Re-runs the handler for the first checked drawer item. Because the restored fragment
        // already matches, isNewInstanceFragment skips replacing it and only the title and search
        // field are set again.
        for (int y = 0; y < count; ++y) {
          item = menu.getItem(y);
          if (item.isChecked()) {
            executeMenuItemClick(item.getItemId());
            break;
          }
        }
      }
    }
  }
  /*endregion*/

  /*region PRIVATE METHODS*/
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context pContext, Intent pIntent) {
      // Checks run in order: no processor, then not initialized or owned purchases not loaded yet,
      // then either start the purchase flow or, if already owned, only refresh and rebroadcast
      // ownership.
      try {
        if (mBillingProcessor == null) {
          throw new Exception(getString(R.string.billing_not_available));
        } else if (!mBillingProcessor.isInitialized() || !mIsPurchasesInfoSynchronized) {
          throw new Exception(getString(R.string.billing_not_initialized));
        } else {
          if (!mBillingProcessor.isPurchased(SKU_FULL_VERSION)) {
            mBillingProcessor.purchase(HomeActivity.this, SKU_FULL_VERSION);
          } else {
            updatePurchaseInfo();
          }
        }
      } catch (Exception e) {
        ExceptionHelper.getInstance().displayException(pContext, e);
      }
    }
  };

  /**
   * Null unless created in onCreate. It is released in onDestroy.
   */
  private BillingProcessor mBillingProcessor;

  private boolean isNewInstanceFragment(@NonNull Class<?> pClass) {
    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentView);
    // Returns false only when the shown fragment's class is pClass or a superclass of it. For
    // example, tapping Dictionary while DictionaryFragment is shown keeps it, with no new instance
    // and no lost state.
    return fragment == null || !fragment.getClass().isAssignableFrom(pClass);
  }

  private void clearFragmentsToolbar() {
    // Each display method resets the title and hides the search field first, then sets only what
    // its screen needs.
    setTitle(null);
    mDictionaryToolbar.setVisibility(View.GONE);
  }

  private void setTitle(final String pTitle) {
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(pTitle);
    }
  }

  private void executeMenuItemClick(final int pMenuItemId) {
    switch (pMenuItemId) {
      case R.id.dictionary:
        displayDictionary();
        break;
      case R.id.favorites:
        displayFavorites();
        break;
      case R.id.training:
        displayTraining();
        break;
      case R.id.settings:
        displaySettings();
        break;
      case R.id.aboutApp:
        displayAbout();
        break;
      default:
        break;
    }
  }

  private void displayDictionary() {
    clearFragmentsToolbar();
    mDictionaryToolbar.setVisibility(View.VISIBLE);
    if (isNewInstanceFragment(DictionaryFragment.class)) {
      changeFragment(DictionaryFragment.newInstance());
    }
  }

  private void displayFavorites() {
    clearFragmentsToolbar();
    setTitle(getString(R.string.favorites));
    if (isNewInstanceFragment(FavoritesFragment.class)) {
      changeFragment(FavoritesFragment.newInstance());
    }
  }

  private void displayTraining() {
    clearFragmentsToolbar();
    setTitle(getString(R.string.training));
    if (isNewInstanceFragment(TrainingFragment.class)) {
      changeFragment(TrainingFragment.newInstance());
    }
  }

  private void displaySettings() {
    clearFragmentsToolbar();
    setTitle(getString(R.string.settings));
    if (isNewInstanceFragment(SettingsFragment.class)) {
      changeFragment(SettingsFragment.newInstance());
    }
  }

  private void displayAbout() {
    clearFragmentsToolbar();
    setTitle(getString(R.string.about_app));
    if (isNewInstanceFragment(AboutFragment.class)) {
      changeFragment(AboutFragment.newInstance());
    }
  }

  private void changeFragment(@NonNull Fragment pFragment) {
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.fragmentView, pFragment)
        .commit();
  }

  /**
   * Persists whether SKU_FULL_VERSION is owned. ACTION_PURCHASED is sent only when it is owned; a
   * lost purchase just updates preferences.
   */
  private void updatePurchaseInfo() {
    if (mBillingProcessor != null) {
      // The stored flag follows the processor, so it is set to false as well when the SKU is not
      // owned.
      PreferencesHelper.getInstance().setFullVersion(this, mBillingProcessor.isPurchased(SKU_FULL_VERSION));
      if (PreferencesHelper.getInstance().isFullVersion(this)) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_PURCHASED));
      }
    }
  }
  /*endregion*/

  /*region PROTECTED METHODS*/
  @Override
  public boolean dispatchTouchEvent(MotionEvent pMotionEvent) {
    final View lView = getCurrentFocus();
    if (lView != null && (lView instanceof EditText)) {
      int[] scCoords = new int[2];
      lView.getLocationOnScreen(scCoords);
      // Maps the raw screen touch into the view's parent coordinates. For example, with the view
      // at screen x 100 and left 20, a raw x of 90 gives 90 + 20 - 100 = 10, which is below left
      // 20, so the touch is outside.
      float x = pMotionEvent.getRawX() + lView.getLeft() - scCoords[0];
      float y = pMotionEvent.getRawY() + lView.getTop() - scCoords[1];
      if (x < lView.getLeft() || x > lView.getRight() || y < lView.getTop() || y > lView.getBottom()) {
        closeKeyboard();
      }
    }
    // The event is always passed on, so the touch still reaches its target after the keyboard
    // closes.
    return super.dispatchTouchEvent(pMotionEvent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      // The processor consumes results of its own purchase flow. Other results, or all results
      // when there is no processor, go to super.
      if (mBillingProcessor == null || !mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
        super.onActivityResult(requestCode, resultCode, data);
      }
    } catch (Exception e) {
      ExceptionHelper.getInstance().displayException(this, e);
    }
  }

  public void closeKeyboard() {
    // Uses the window's root token, so this works whichever view holds focus.
    mIMM.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
  }
  /*endregion*/

  /*region PUBLIC METHODS*/
  @Override
  public void onBackPressed() {
    try {
      if (mDrawer.isDrawerOpen(GravityCompat.START)) {
        mDrawer.closeDrawer(GravityCompat.START);
      } else {
        long now = System.currentTimeMillis();
        // A second press within 2000 ms exits. For example, presses at 10000 and 11500 differ by
        // 1500, so the app exits. ACTION_FINISH also closes SplashScreenActivity.
        if (now - mBackButtonPressTimeMillis < 2000) {
          LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Constants.ACTION_FINISH));
          finish();
        } else {
          Toast.makeText(this, getString(R.string.to_exit_info), Toast.LENGTH_SHORT).show();
        }
        // Every press is recorded, so each press outside the window starts a new 2000 ms window.
        mBackButtonPressTimeMillis = now;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  /*endregion*/
}
