/*
 * Gives typed access to the views of the fragment_settings_hub layout. Most of its entries are
 * included rows, each exposed as an ItemSettingBinding. inflate creates the layout and hands its
 * root to bind, which callers may also use on an existing tree. bind finds each required id in a
 * fixed order and wraps each row's root with ItemSettingBinding.bind, so a row's inner views are
 * reached through that row's binding. If any plain lookup fails, the first missing id is named in
 * an exception and no binding is returned.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

/**
 * The private constructor leaves bind as the only way to create instances.
 */
public final class FragmentSettingsHubBinding implements ViewBinding {
  /**
   * The LinearLayout given to bind; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Each ItemSettingBinding field wraps a separate included row, so rows share one structure but
   * hold independent view references.
   */
  @NonNull
  public final ItemSettingBinding itemAppLauncher;

  @NonNull
  public final ItemSettingBinding itemNetwork;

  @NonNull
  public final ItemSettingBinding itemPlatformConnection;

  @NonNull
  public final ItemSettingBinding itemQingzhouSettings;

  @NonNull
  public final ItemSettingBinding itemSelftest;

  @NonNull
  public final ItemSettingBinding itemTime;

  @NonNull
  public final LinearLayout sectionQingzhou;

  @NonNull
  public final TextView tvAppVersion;

  /**
   * Assigns the references that bind has already checked.
   */
  private FragmentSettingsHubBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ItemSettingBinding itemAppLauncher,
      @NonNull ItemSettingBinding itemNetwork,
      @NonNull ItemSettingBinding itemPlatformConnection,
      @NonNull ItemSettingBinding itemQingzhouSettings,
      @NonNull ItemSettingBinding itemSelftest, @NonNull ItemSettingBinding itemTime,
      @NonNull LinearLayout sectionQingzhou, @NonNull TextView tvAppVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.itemAppLauncher = itemAppLauncher;
    this.itemNetwork = itemNetwork;
    this.itemPlatformConnection = itemPlatformConnection;
    this.itemQingzhouSettings = itemQingzhouSettings;
    this.itemSelftest = itemSelftest;
    this.itemTime = itemTime;
    this.sectionQingzhou = sectionQingzhou;
    this.tvAppVersion = tvAppVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Produces a detached root with no parent-derived LayoutParams; the caller adds getRoot() to a
   * hierarchy.
   */
  @NonNull
  public static FragmentSettingsHubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root that bind needs, while
    // parent, if given, sets matching LayoutParams.
    View root = inflater.inflate(R.layout.fragment_settings_hub, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, because it is cast when the binding is built.
   */
  @NonNull
  public static FragmentSettingsHubBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // On a failed lookup, id is left holding the missing id and control jumps to the throw. If
    // item_network is absent, btn_back and the launcher row resolve, then id becomes
    // R.id.item_network and that id is reported.
    missingId: {
      id = R.id.btn_back;
      // The search covers only rootView and its descendants, so btn_back resolves to this layout's
      // own button even though other layouts use the same id name.
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.item_app_launcher;
      View itemAppLauncher = rootView.findViewById(id);
      if (itemAppLauncher == null) {
        break missingId;
      }
      // An exception thrown by ItemSettingBinding.bind leaves this method directly, not through
      // the missingId path, and the rows after it are not looked up.
      ItemSettingBinding binding_itemAppLauncher = ItemSettingBinding.bind(itemAppLauncher);

      id = R.id.item_network;
      View itemNetwork = rootView.findViewById(id);
      if (itemNetwork == null) {
        break missingId;
      }
      ItemSettingBinding binding_itemNetwork = ItemSettingBinding.bind(itemNetwork);

      id = R.id.item_platform_connection;
      View itemPlatformConnection = rootView.findViewById(id);
      if (itemPlatformConnection == null) {
        break missingId;
      }
      ItemSettingBinding binding_itemPlatformConnection = ItemSettingBinding.bind(itemPlatformConnection);

      id = R.id.item_qingzhou_settings;
      View itemQingzhouSettings = rootView.findViewById(id);
      if (itemQingzhouSettings == null) {
        break missingId;
      }
      ItemSettingBinding binding_itemQingzhouSettings = ItemSettingBinding.bind(itemQingzhouSettings);

      id = R.id.item_selftest;
      View itemSelftest = rootView.findViewById(id);
      if (itemSelftest == null) {
        break missingId;
      }
      ItemSettingBinding binding_itemSelftest = ItemSettingBinding.bind(itemSelftest);

      id = R.id.item_time;
      View itemTime = rootView.findViewById(id);
      if (itemTime == null) {
        break missingId;
      }
      ItemSettingBinding binding_itemTime = ItemSettingBinding.bind(itemTime);

      id = R.id.section_qingzhou;
      LinearLayout sectionQingzhou = rootView.findViewById(id);
      if (sectionQingzhou == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = rootView.findViewById(id);
      if (tvAppVersion == null) {
        break missingId;
      }

      // Reached only after every row has been wrapped and both plain views have been found.
      return new FragmentSettingsHubBinding((LinearLayout) rootView, btnBack,
          binding_itemAppLauncher, binding_itemNetwork, binding_itemPlatformConnection,
          binding_itemQingzhouSettings, binding_itemSelftest, binding_itemTime, sectionQingzhou,
          tvAppVersion);
    }
    // The resource name has the form package:id/entry, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
