/*
 * Shows the settings as a list of three rows: buy or already purchased, clear history, and clear
 * favorites. SettingsAdapter.refresh rebuilds the rows from PreferencesHelper. It runs each time
 * the view is created and each time a local ACTION_PURCHASED broadcast arrives. A tap is
 * dispatched on the row's SettingType: buying goes through UtilitiesHelper, and clearing history
 * or favorites writes storage and then confirms in a dialog.
 */
package kz.fennovia.arabus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import kz.fennovia.arabus.helpers.DatabaseHelper;
import kz.fennovia.arabus.helpers.ExceptionHelper;
import kz.fennovia.arabus.helpers.PreferencesHelper;
import kz.fennovia.arabus.helpers.UtilitiesHelper;

/**
 * Settings list whose first row depends on the stored full-version flag. It is rebuilt when
 * ACTION_PURCHASED arrives.
 */
public class SettingsFragment extends Fragment {

  /*region ENUMERATORS*/
  private enum SettingType {
    /**
     * Tapping a PURCHASE row starts buying. PURCHASED rows fall to the default branch of the click
     * switch and do nothing.
     */
    PURCHASE,
    PURCHASED,
    HISTORY,
    FAVORITES
  }
  /*endregion*/

  /*region INNER CLASSES*/
  private final class SettingsModel {
    /*region VARIABLES*/
    //region PRIVATE
    private String mName;
    private SettingType mType;
    //endregion
    /*endregion*/

    /*region PUBLIC METHODS*/
    public String getName() {
      return mName;
    }

    public SettingType getType() {
      return mType;
    }

    public void setName(final String pName) {
      mName = pName;
    }

    public void setType(final SettingType pType) {
      mType = pType;
    }
    /*endregion*/
  }

  /**
   * The list is owned by refresh, which builds its own SettingsModel rows, so callers don't add
   * items directly.
   */
  private final class SettingsAdapter extends ArrayAdapter<SettingsModel> {
    /*region CONSTRUCTORS*/
    SettingsAdapter(@NonNull final Context pContext) {
      super(pContext, R.layout.settings_list_item);
    }
    /*endregion*/

    /*region PRIVATE METHODS*/
    private void refresh() {
      // The list is cleared first, so repeated refreshes keep exactly three rows instead of
      // appending.
      clear();
      SettingsModel item;
      // Only the first row depends on the full-version flag. HISTORY and FAVORITES always follow
      // it, in that order.
      if (PreferencesHelper.getInstance().isFullVersion(getContext())) {
        item = new SettingsModel();
        item.setType(SettingType.PURCHASED);
        item.setName(getString(R.string.settings_4));
        add(item);
      } else {
        item = new SettingsModel();
        item.setType(SettingType.PURCHASE);
        item.setName(getString(R.string.settings_1));
        add(item);
      }

      item = new SettingsModel();
      item.setType(SettingType.HISTORY);
      item.setName(getString(R.string.settings_2));
      add(item);

      item = new SettingsModel();
      item.setType(SettingType.FAVORITES);
      item.setName(getString(R.string.settings_3));
      add(item);

      notifyDataSetChanged();
    }
    /*endregion*/

    /*region OVERRIDDEN METHODS*/
    @NonNull
    @Override
    public View getView(int pPosition, View pConvertView, @NonNull ViewGroup pParent) {
      // Recycled rows are reused and only their text is reset. New rows are inflated without
      // attaching, because the ListView attaches them.
      if (pConvertView == null) {
        pConvertView = LayoutInflater
            .from(getContext())
            .inflate(R.layout.settings_list_item, pParent, false);
      }
      final SettingsModel item = getItem(pPosition);
      if (item != null) {
        ((TextView) pConvertView.findViewById(R.id.name)).setText(item.getName());
      }
      return pConvertView;
    }
    /*endregion*/
  }
  /*endregion*/

  /*region STATIC MEMBERS*/
  public static SettingsFragment newInstance() {
    return new SettingsFragment();
  }
  /*endregion*/

  /*region PRIVATE MEMBERS*/
  private SettingsAdapter mAdapter;
  /**
   * Refreshes the list on ACTION_PURCHASED so the purchase row becomes the purchased row without
   * reopening the screen.
   */
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    // mAdapter is created in onCreate before this receiver is registered, so it is set whenever a
    // broadcast arrives.
    @Override
    public void onReceive(Context pContext, Intent pIntent) {
      try {
        mAdapter.refresh();
      } catch (Exception e) {
        ExceptionHelper.getInstance().displayException(getContext(), e);
      }
    }
  };
  /*endregion*/

  /*region CONSTRUCTORS*/
  public SettingsFragment() {

  }
  /*endregion*/

  /*region PRIVATE METHODS*/

  /**
   * Clear favorites
   */
  private void clearFavorites() {
    // If the database call throws, no dialog is shown and the exception reaches the onItemClick
    // handler.
    DatabaseHelper.getInstance(getContext()).clearFavorites();
    new AlertDialog
        .Builder(getActivity())
        .setTitle(getString(R.string.excellent))
        .setMessage(getString(R.string.favorites_successfully_cleared))
        .setCancelable(true)
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface pDialogInterface, int pI) {
            pDialogInterface.dismiss();
          }
        })
        .create()
        .show();
  }

  /**
   * Clear history
   */
  private void clearHistory() {
    // History is cleared by storing null.
    PreferencesHelper.getInstance().setHistory(getContext(), null);
    new AlertDialog
        .Builder(getActivity())
        .setTitle(getString(R.string.excellent))
        .setMessage(getString(R.string.recently_viewed_successfully_cleared))
        .setCancelable(true)
        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface pDialogInterface, int pI) {
            pDialogInterface.dismiss();
          }
        })
        .create()
        .show();
  }
  /*endregion*/

  /*region OVERRIDDEN METHODS*/
  @Override
  public void onCreate(@Nullable Bundle pSavedInstanceState) {
    super.onCreate(pSavedInstanceState);
    mAdapter = new SettingsAdapter(getActivity());
    // The receiver is tied to onCreate and onDestroy rather than to the view, so the adapter stays
    // current while the view is destroyed.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_PURCHASED));
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBroadcastReceiver);
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
    View view = pInflater.inflate(R.layout.fragment_settings, pContainer, false);
    ListView listView = view.findViewById(R.id.listView);
    listView.setAdapter(mAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> pAdapterView, View pView, int pI, long pL) {
        try {
          // The row's type, not its position, picks the action, so the first row works whether it
          // is PURCHASE or PURCHASED.
          final SettingsModel item = (SettingsModel) pAdapterView.getItemAtPosition(pI);
          if (item != null) {
            switch (item.getType()) {
              case PURCHASE:
                UtilitiesHelper.getInstance().purchase(getContext());
                break;
              case HISTORY:
                clearHistory();
                break;
              case FAVORITES:
                clearFavorites();
                break;
              default:
                break;
            }
          }
        } catch (Exception e) {
          ExceptionHelper.getInstance().displayException(getActivity(), e);
        }
      }
    });
    // Rebuilding on every view creation picks up a purchase made while this fragment was not
    // listening.
    mAdapter.refresh();
    return view;
  }
  /*endregion*/
}
