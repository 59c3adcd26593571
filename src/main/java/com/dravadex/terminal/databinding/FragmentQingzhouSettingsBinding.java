/*
 * Gives typed access to the views of the fragment_qingzhou_settings layout, so callers reach its
 * buttons, text fields, spinners and labels without repeated lookups. A caller either calls
 * inflate, which builds the layout and passes its root to bind, or calls bind on a view tree it
 * already holds. bind looks up every required id under that root and builds the object only when
 * all of them are found. If any is absent it throws, so a returned binding never holds a null
 * view. All references are final, so one binding stays tied to one view tree.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

/**
 * Instances come only from bind, because the constructor is private.
 */
public final class FragmentQingzhouSettingsBinding implements ViewBinding {
  /**
   * The view that bind was given, cast to LinearLayout; getRoot returns it, and each other field
   * was found by searching it and its descendants.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnFetchLocations;

  @NonNull
  public final Button btnSaveConfig;

  @NonNull
  public final Button btnTestConnection;

  @NonNull
  public final EditText etSchoolId;

  @NonNull
  public final EditText etServerUrl;

  @NonNull
  public final EditText etSyncInterval;

  @NonNull
  public final Spinner spLocation;

  @NonNull
  public final Spinner spServerPreset;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final TextView tvSchoolName;

  @NonNull
  public final TextView tvStatus;

  /**
   * Only stores its arguments; the non-null guarantee comes from the checks in bind, the only
   * caller.
   */
  private FragmentQingzhouSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnFetchLocations,
      @NonNull Button btnSaveConfig, @NonNull Button btnTestConnection,
      @NonNull EditText etSchoolId, @NonNull EditText etServerUrl,
      @NonNull EditText etSyncInterval, @NonNull Spinner spLocation,
      @NonNull Spinner spServerPreset, @NonNull TextView tvDeviceId,
      @NonNull TextView tvLastSync, @NonNull TextView tvSchoolName, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFetchLocations = btnFetchLocations;
    this.btnSaveConfig = btnSaveConfig;
    this.btnTestConnection = btnTestConnection;
    this.etSchoolId = etSchoolId;
    this.etServerUrl = etServerUrl;
    this.etSyncInterval = etSyncInterval;
    this.spLocation = spLocation;
    this.spServerPreset = spServerPreset;
    this.tvDeviceId = tvDeviceId;
    this.tvLastSync = tvLastSync;
    this.tvSchoolName = tvSchoolName;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no LayoutParams from a container and stays detached; the
   * caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FragmentQingzhouSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQingzhouSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout's own root rather
    // than the parent, which bind needs; passing parent still lets the root receive LayoutParams
    // suited to that parent.
    View root = inflater.inflate(R.layout.fragment_qingzhou_settings, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly; the one-argument inflate never takes this branch.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, or the cast before construction throws ClassCastException.
   */
  @NonNull
  public static FragmentQingzhouSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any failed lookup breaks out of this block with id still set to the id that was not found,
    // so later ids go unchecked. If btn_save_config is absent, btn_back and btn_fetch_locations
    // resolve, id becomes R.id.btn_save_config, and the throw below reports that id.
    missingId: {
      id = R.id.btn_back;
      // findViewById is generic, so a view that has this id but a different type fails with
      // ClassCastException at this assignment instead of reaching the null check.
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_fetch_locations;
      Button btnFetchLocations = rootView.findViewById(id);
      if (btnFetchLocations == null) {
        break missingId;
      }

      id = R.id.btn_save_config;
      Button btnSaveConfig = rootView.findViewById(id);
      if (btnSaveConfig == null) {
        break missingId;
      }

      id = R.id.btn_test_connection;
      Button btnTestConnection = rootView.findViewById(id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.et_school_id;
      EditText etSchoolId = rootView.findViewById(id);
      if (etSchoolId == null) {
        break missingId;
      }

      id = R.id.et_server_url;
      EditText etServerUrl = rootView.findViewById(id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.et_sync_interval;
      EditText etSyncInterval = rootView.findViewById(id);
      if (etSyncInterval == null) {
        break missingId;
      }

      id = R.id.sp_location;
      Spinner spLocation = rootView.findViewById(id);
      if (spLocation == null) {
        break missingId;
      }

      id = R.id.sp_server_preset;
      Spinner spServerPreset = rootView.findViewById(id);
      if (spServerPreset == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = rootView.findViewById(id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_last_sync;
      TextView tvLastSync = rootView.findViewById(id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tv_school_name;
      TextView tvSchoolName = rootView.findViewById(id);
      if (tvSchoolName == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = rootView.findViewById(id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded.
      return new FragmentQingzhouSettingsBinding((LinearLayout) rootView, btnBack,
          btnFetchLocations, btnSaveConfig, btnTestConnection, etSchoolId, etServerUrl,
          etSyncInterval, spLocation, spServerPreset, tvDeviceId, tvLastSync, tvSchoolName,
          tvStatus);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry, so
    // the message ends with, for example, id/btn_save_config.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
