/*
 * Binds one item_storage_bar row: a plain View plus two text views under a LinearLayout root.
 * Besides the inflate path, FragmentStorageBinding calls bind on each of its five included rows.
 * The lookups here therefore run once per row and must find storage_fill, tv_name and tv_pct
 * inside that row.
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

public final class ItemStorageBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as View, so a view of any class with this ID binds without a cast.
   */
  @NonNull
  public final View storageFill;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPct;

  private ItemStorageBarBinding(@NonNull LinearLayout rootView, @NonNull View storageFill,
      @NonNull TextView tvName, @NonNull TextView tvPct) {
    this.rootView = rootView;
    this.storageFill = storageFill;
    this.tvName = tvName;
    this.tvPct = tvPct;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStorageBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStorageBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while attach stays false, so bind receives the row root
    // and not the parent.
    View root = inflater.inflate(R.layout.item_storage_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStorageBarBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.storage_fill;
      View storageFill = rootView.findViewById(id);
      if (storageFill == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = rootView.findViewById(id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_pct;
      TextView tvPct = rootView.findViewById(id);
      if (tvPct == null) {
        break missingId;
      }

      // Throws a ClassCastException unless the row root is a LinearLayout.
      return new ItemStorageBarBinding((LinearLayout) rootView, storageFill, tvName, tvPct);
    }
    // The name comes from the inner ID, which tells a failure inside a row apart from a missing
    // outer row.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
