/*
 * Binds the fragment_app_launcher layout: a LinearLayout root, an inner LinearLayout container and
 * a back button. inflate creates the layout and hands its root to bind, which finds both child
 * views and throws if either is absent.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

public final class FragmentAppLauncherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout appListContainer;

  @NonNull
  public final ImageButton btnBack;

  private FragmentAppLauncherBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout appListContainer, @NonNull ImageButton btnBack) {
    this.rootView = rootView;
    this.appListContainer = appListContainer;
    this.btnBack = btnBack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAppLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the view is added below, and a null parent with
    // attachToParent true throws from the addView call.
    View root = inflater.inflate(R.layout.fragment_app_launcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppLauncherBinding bind(@NonNull View rootView) {
    int id;
    // The container is looked up first, then the back button; the value left in id names the first
    // one missing.
    missingId: {
      id = R.id.app_list_container;
      LinearLayout appListContainer = rootView.findViewById(id);
      if (appListContainer == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or the cast fails.
      return new FragmentAppLauncherBinding((LinearLayout) rootView, appListContainer, btnBack);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
