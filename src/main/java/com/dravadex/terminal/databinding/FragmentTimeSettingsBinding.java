/*
 * Holds typed references to the nine child views of the fragment_time_settings layout: a back
 * image button, two buttons, three edit texts, a spinner and two text views. Either inflate
 * overload creates the tree and hands it to bind. bind looks up every child by ID and builds the
 * instance through the private constructor, or it fails on the first child that is missing. The
 * fields are final and assigned once, so callers read them straight from the instance with no
 * further lookups.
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

public final class FragmentTimeSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final EditText etDate;

  @NonNull
  public final EditText etNtp;

  @NonNull
  public final EditText etTime;

  @NonNull
  public final Spinner spinnerTimezone;

  @NonNull
  public final TextView tvClock;

  @NonNull
  public final TextView tvDate;

  /**
   * Called only from bind after all nine lookups returned non-null views.
   */
  private FragmentTimeSettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnSave, @NonNull Button btnSync, @NonNull EditText etDate,
      @NonNull EditText etNtp, @NonNull EditText etTime, @NonNull Spinner spinnerTimezone,
      @NonNull TextView tvClock, @NonNull TextView tvDate) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.btnSync = btnSync;
    this.etDate = etDate;
    this.etNtp = etNtp;
    this.etTime = etTime;
    this.spinnerTimezone = spinnerTimezone;
    this.tvClock = tvClock;
    this.tvDate = tvDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTimeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTimeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root, while attach stays false so that the value
    // passed to bind is the new root and not the parent.
    View root = inflater.inflate(R.layout.fragment_time_settings, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTimeSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = rootView.findViewById(id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_sync;
      Button btnSync = rootView.findViewById(id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.et_date;
      EditText etDate = rootView.findViewById(id);
      if (etDate == null) {
        break missingId;
      }

      id = R.id.et_ntp;
      EditText etNtp = rootView.findViewById(id);
      if (etNtp == null) {
        break missingId;
      }

      id = R.id.et_time;
      EditText etTime = rootView.findViewById(id);
      if (etTime == null) {
        break missingId;
      }

      id = R.id.spinner_timezone;
      Spinner spinnerTimezone = rootView.findViewById(id);
      if (spinnerTimezone == null) {
        break missingId;
      }

      id = R.id.tv_clock;
      TextView tvClock = rootView.findViewById(id);
      if (tvClock == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = rootView.findViewById(id);
      if (tvDate == null) {
        break missingId;
      }

      // The cast fails with a ClassCastException unless the layout root is a LinearLayout.
      return new FragmentTimeSettingsBinding((LinearLayout) rootView, btnBack, btnSave, btnSync,
          etDate, etNtp, etTime, spinnerTimezone, tvClock, tvDate);
    }
    // The resource name is resolved only when a lookup has failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
