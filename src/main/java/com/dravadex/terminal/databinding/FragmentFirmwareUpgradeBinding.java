/*
 * Binds the eight child views of the fragment_firmware_upgrade layout under a LinearLayout root:
 * back, check-update and upgrade-now buttons, a progress container with its fill view, and
 * version, build date and progress texts. Both inflate overloads end in bind, which resolves the
 * views by id in a fixed order. bind either returns a binding holding all of them or throws,
 * naming the first id not found. The binding keeps no other state; its fields are final and set
 * once by the private constructor.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

public final class FragmentFirmwareUpgradeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnUpgradeNow;

  @NonNull
  public final LinearLayout progressContainer;

  /**
   * Held as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View progressFill;

  @NonNull
  public final TextView tvBuildDate;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvVersion;

  private FragmentFirmwareUpgradeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnCheckUpdate, @NonNull Button btnUpgradeNow,
      @NonNull LinearLayout progressContainer, @NonNull View progressFill,
      @NonNull TextView tvBuildDate, @NonNull TextView tvProgress, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnUpgradeNow = btnUpgradeNow;
    this.progressContainer = progressContainer;
    this.progressFill = progressFill;
    this.tvBuildDate = tvBuildDate;
    this.tvProgress = tvProgress;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFirmwareUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFirmwareUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that bind receives the inflated layout's own root
    // rather than the parent; attaching, if asked for, is done by hand and then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_firmware_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFirmwareUpgradeBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the next id before its lookup; a null result jumps past the return and
    // leaves id on the missing view.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_check_update;
      Button btnCheckUpdate = rootView.findViewById(id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btn_upgrade_now;
      Button btnUpgradeNow = rootView.findViewById(id);
      if (btnUpgradeNow == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = rootView.findViewById(id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progress_fill;
      View progressFill = rootView.findViewById(id);
      if (progressFill == null) {
        break missingId;
      }

      id = R.id.tv_build_date;
      TextView tvBuildDate = rootView.findViewById(id);
      if (tvBuildDate == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = rootView.findViewById(id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = rootView.findViewById(id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed; the root cast fails if the layout's root is
      // not a LinearLayout.
      return new FragmentFirmwareUpgradeBinding((LinearLayout) rootView, btnBack, btnCheckUpdate,
          btnUpgradeNow, progressContainer, progressFill, tvBuildDate, tvProgress, tvVersion);
    }
    // getResourceName gives the package-qualified name that is used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
