/*
 * Binds the fragment_platform_connection layout: a back button and a LinearLayout connector list
 * under a LinearLayout root. inflate creates the view tree and passes its root to bind, which
 * resolves both children by id and throws if either is missing.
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

public final class FragmentPlatformConnectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout connectorList;

  private FragmentPlatformConnectionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull LinearLayout connectorList) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.connectorList = connectorList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlatformConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlatformConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params; attaching is done separately and needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.fragment_platform_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlatformConnectionBinding bind(@NonNull View rootView) {
    int id;
    // The back button is looked up before the connector list, so if both are missing the message
    // names btn_back.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.connector_list;
      LinearLayout connectorList = rootView.findViewById(id);
      if (connectorList == null) {
        break missingId;
      }

      // The root must be a LinearLayout, otherwise the cast throws ClassCastException.
      return new FragmentPlatformConnectionBinding((LinearLayout) rootView, btnBack, connectorList);
    }
    // Converts the failed id into a readable resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
