/*
 * Gives typed access to the fragment_storage layout: a back image button, two clear buttons, a
 * total text view and five storage bar rows. The inflate overloads build the tree and delegate to
 * bind, which resolves each child in turn. For each bar row, bind wraps the found view in an
 * ItemStorageBarBinding so the row's own children are reachable through a nested binding. The
 * private constructor only stores what bind produced, and every field is final, so one instance
 * belongs to one view tree.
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

public final class FragmentStorageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnClearEvents;

  @NonNull
  public final Button btnClearLogs;

  /**
   * This is one of five nested bindings of the same row layout. Each was bound from its own row
   * view, so its storageFill, tvName and tvPct fields point at views in that row even though all
   * rows share the inner IDs.
   */
  @NonNull
  public final ItemStorageBarBinding storageConfig;

  @NonNull
  public final ItemStorageBarBinding storageEvents;

  @NonNull
  public final ItemStorageBarBinding storageFaceDb;

  @NonNull
  public final ItemStorageBarBinding storageSnapshots;

  @NonNull
  public final ItemStorageBarBinding storageSysLog;

  @NonNull
  public final TextView tvStorageTotal;

  /**
   * Receives only references that bind has already checked, and the nested bindings arrive already
   * bound.
   */
  private FragmentStorageBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnClearEvents, @NonNull Button btnClearLogs,
      @NonNull ItemStorageBarBinding storageConfig, @NonNull ItemStorageBarBinding storageEvents,
      @NonNull ItemStorageBarBinding storageFaceDb,
      @NonNull ItemStorageBarBinding storageSnapshots,
      @NonNull ItemStorageBarBinding storageSysLog, @NonNull TextView tvStorageTotal) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClearEvents = btnClearEvents;
    this.btnClearLogs = btnClearLogs;
    this.storageConfig = storageConfig;
    this.storageEvents = storageEvents;
    this.storageFaceDb = storageFaceDb;
    this.storageSnapshots = storageSnapshots;
    this.storageSysLog = storageSysLog;
    this.tvStorageTotal = tvStorageTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStorageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the returned root is detached and the caller must add it to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lets the inflater build layout params for the root, while false keeps the return
    // value the new root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_storage, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStorageBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_clear_events;
      Button btnClearEvents = rootView.findViewById(id);
      if (btnClearEvents == null) {
        break missingId;
      }

      id = R.id.btn_clear_logs;
      Button btnClearLogs = rootView.findViewById(id);
      if (btnClearLogs == null) {
        break missingId;
      }

      id = R.id.storage_config;
      // Looked up as a plain View because only the row root is needed here. Its children are
      // resolved by the nested bind that follows.
      View storageConfig = rootView.findViewById(id);
      if (storageConfig == null) {
        break missingId;
      }
      // Runs at once, so a row missing one of its own children throws from
      // ItemStorageBarBinding.bind, naming the inner ID, before later outer IDs are looked up.
      // Because that search starts at this row, a shared inner ID resolves inside it and not in
      // another row.
      ItemStorageBarBinding binding_storageConfig = ItemStorageBarBinding.bind(storageConfig);

      id = R.id.storage_events;
      View storageEvents = rootView.findViewById(id);
      if (storageEvents == null) {
        break missingId;
      }
      ItemStorageBarBinding binding_storageEvents = ItemStorageBarBinding.bind(storageEvents);

      id = R.id.storage_face_db;
      View storageFaceDb = rootView.findViewById(id);
      if (storageFaceDb == null) {
        break missingId;
      }
      ItemStorageBarBinding binding_storageFaceDb = ItemStorageBarBinding.bind(storageFaceDb);

      id = R.id.storage_snapshots;
      View storageSnapshots = rootView.findViewById(id);
      if (storageSnapshots == null) {
        break missingId;
      }
      ItemStorageBarBinding binding_storageSnapshots = ItemStorageBarBinding.bind(storageSnapshots);

      id = R.id.storage_sys_log;
      View storageSysLog = rootView.findViewById(id);
      if (storageSysLog == null) {
        break missingId;
      }
      ItemStorageBarBinding binding_storageSysLog = ItemStorageBarBinding.bind(storageSysLog);

      id = R.id.tv_storage_total;
      TextView tvStorageTotal = rootView.findViewById(id);
      if (tvStorageTotal == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws a ClassCastException.
      return new FragmentStorageBinding((LinearLayout) rootView, btnBack, btnClearEvents,
          btnClearLogs, binding_storageConfig, binding_storageEvents, binding_storageFaceDb,
          binding_storageSnapshots, binding_storageSysLog, tvStorageTotal);
    }
    // Only outer IDs can reach this message. Failures inside a row are reported by the nested bind
    // with the inner ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
