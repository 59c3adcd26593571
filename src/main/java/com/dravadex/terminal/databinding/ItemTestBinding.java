/*
 * Binds one item_test row: a plain View and two text views under a LinearLayout root. inflate
 * creates the row and passes it to bind. bind resolves the three IDs in order and returns the
 * instance, or throws naming the first ID that is absent.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

public final class ItemTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Held as View, so the layout may use any view class with this ID.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView tvItemName;

  @NonNull
  public final TextView tvItemStatus;

  private ItemTestBinding(@NonNull LinearLayout rootView, @NonNull View statusDot,
      @NonNull TextView tvItemName, @NonNull TextView tvItemStatus) {
    this.rootView = rootView;
    this.statusDot = statusDot;
    this.tvItemName = tvItemName;
    this.tvItemStatus = tvItemStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTestBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent provides layout params for the row while attach stays false, so the value passed
    // to bind is the row root.
    View root = inflater.inflate(R.layout.item_test, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent set to true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTestBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.status_dot;
      View statusDot = rootView.findViewById(id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.tv_item_name;
      TextView tvItemName = rootView.findViewById(id);
      if (tvItemName == null) {
        break missingId;
      }

      id = R.id.tv_item_status;
      TextView tvItemStatus = rootView.findViewById(id);
      if (tvItemStatus == null) {
        break missingId;
      }

      // Throws a ClassCastException if the row root is not a LinearLayout.
      return new ItemTestBinding((LinearLayout) rootView, statusDot, tvItemName, tvItemStatus);
    }
    // The resource name is looked up only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
