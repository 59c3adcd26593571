/*
 * Holds typed references to the views of the fragment_standby layout so callers reach them without
 * repeated lookups. Either inflate overload builds the view tree and passes it to bind. bind
 * resolves each of the eleven child IDs under the root and hands them, with the root, to the
 * private constructor. bind can also be called directly on a view that is already inflated. Every
 * reference is final and set once, so an instance stays tied to the one view tree it was bound
 * from.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

public final class FragmentStandbyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final LinearLayout deviceInfo;

  @NonNull
  public final LinearLayout timeOverlay;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvBuildType;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDebugFaceWidth;

  @NonNull
  public final TextView tvDeviceIp;

  @NonNull
  public final TextView tvDeviceSn;

  @NonNull
  public final TextView tvStartupHint;

  @NonNull
  public final TextView tvTime;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument arrives here
   * as null.
   */
  private FragmentStandbyBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnSettings,
      @NonNull LinearLayout deviceInfo, @NonNull LinearLayout timeOverlay,
      @NonNull TextView tvAppVersion, @NonNull TextView tvBuildType, @NonNull TextView tvDate,
      @NonNull TextView tvDebugFaceWidth, @NonNull TextView tvDeviceIp,
      @NonNull TextView tvDeviceSn, @NonNull TextView tvStartupHint, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.deviceInfo = deviceInfo;
    this.timeOverlay = timeOverlay;
    this.tvAppVersion = tvAppVersion;
    this.tvBuildType = tvBuildType;
    this.tvDate = tvDate;
    this.tvDebugFaceWidth = tvDebugFaceWidth;
    this.tvDeviceIp = tvDeviceIp;
    this.tvDeviceSn = tvDeviceSn;
    this.tvStartupHint = tvStartupHint;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStandbyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStandbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent so the inflater can build layout params for the root, but never attaches
    // here. With attach set to true the inflater would return the parent, so attaching is left to
    // the addView below and bind always receives the new root.
    View root = inflater.inflate(R.layout.fragment_standby, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true. A null parent in that case throws a
      // NullPointerException here, before any binding happens.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStandbyBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.btn_settings;
      ImageButton btnSettings = rootView.findViewById(id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.device_info;
      LinearLayout deviceInfo = rootView.findViewById(id);
      if (deviceInfo == null) {
        break missingId;
      }

      id = R.id.time_overlay;
      LinearLayout timeOverlay = rootView.findViewById(id);
      if (timeOverlay == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = rootView.findViewById(id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_build_type;
      TextView tvBuildType = rootView.findViewById(id);
      if (tvBuildType == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = rootView.findViewById(id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_debug_face_width;
      TextView tvDebugFaceWidth = rootView.findViewById(id);
      if (tvDebugFaceWidth == null) {
        break missingId;
      }

      id = R.id.tv_device_ip;
      TextView tvDeviceIp = rootView.findViewById(id);
      if (tvDeviceIp == null) {
        break missingId;
      }

      id = R.id.tv_device_sn;
      TextView tvDeviceSn = rootView.findViewById(id);
      if (tvDeviceSn == null) {
        break missingId;
      }

      id = R.id.tv_startup_hint;
      TextView tvStartupHint = rootView.findViewById(id);
      if (tvStartupHint == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = rootView.findViewById(id);
      if (tvTime == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout. Any other root type fails with a
      // ClassCastException after all lookups pass.
      return new FragmentStandbyBinding((FrameLayout) rootView, btnSettings, deviceInfo,
          timeOverlay, tvAppVersion, tvBuildType, tvDate, tvDebugFaceWidth, tvDeviceIp, tvDeviceSn,
          tvStartupHint, tvTime);
    }
    // Turns the numeric ID into its full resource name for the message. This runs only on the
    // failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
