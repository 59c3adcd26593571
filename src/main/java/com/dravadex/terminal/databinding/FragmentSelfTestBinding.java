/*
 * Gives typed access to the views of the fragment_self_test layout, including two included
 * sub-layouts that are exposed as ItemTestBinding objects rather than raw views. inflate creates
 * the layout and passes its root to bind, and bind may also be called on an existing tree. bind
 * checks each id in a fixed order. For the included items it first finds their root view and then
 * hands it to ItemTestBinding.bind, so their inner views are resolved by that class. The object is
 * built only when every lookup succeeds; otherwise the first missing id is reported in an
 * exception.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

/**
 * Only bind can create instances, since the constructor is private.
 */
public final class FragmentSelfTestBinding implements ViewBinding {
  /**
   * The LinearLayout given to bind; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnStartTest;

  /**
   * Wraps an included layout, so its inner views are reached through this object rather than
   * through fields on this class.
   */
  @NonNull
  public final ItemTestBinding testArcsoft;

  @NonNull
  public final LinearLayout testHeader;

  @NonNull
  public final LinearLayout testList;

  @NonNull
  public final FrameLayout testSpinner;

  @NonNull
  public final LinearLayout testSummary;

  @NonNull
  public final ItemTestBinding testTts;

  @NonNull
  public final TextView tvCurrentItem;

  @NonNull
  public final TextView tvProgressPct;

  @NonNull
  public final TextView tvSummaryDetail;

  @NonNull
  public final TextView tvSummaryTitle;

  /**
   * Just stores references that bind has already checked for null.
   */
  private FragmentSelfTestBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnReset, @NonNull Button btnStartTest, @NonNull ItemTestBinding testArcsoft,
      @NonNull LinearLayout testHeader, @NonNull LinearLayout testList,
      @NonNull FrameLayout testSpinner, @NonNull LinearLayout testSummary,
      @NonNull ItemTestBinding testTts, @NonNull TextView tvCurrentItem,
      @NonNull TextView tvProgressPct, @NonNull TextView tvSummaryDetail,
      @NonNull TextView tvSummaryTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnReset = btnReset;
    this.btnStartTest = btnStartTest;
    this.testArcsoft = testArcsoft;
    this.testHeader = testHeader;
    this.testList = testList;
    this.testSpinner = testSpinner;
    this.testSummary = testSummary;
    this.testTts = testTts;
    this.tvCurrentItem = tvCurrentItem;
    this.tvProgressPct = tvProgressPct;
    this.tvSummaryDetail = tvSummaryDetail;
    this.tvSummaryTitle = tvSummaryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Leaves the root detached and without parent-derived LayoutParams; the caller must add
   * getRoot() to a hierarchy.
   */
  @NonNull
  public static FragmentSelfTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSelfTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, which is what bind
    // expects; parent only shapes that root's LayoutParams.
    View root = inflater.inflate(R.layout.fragment_self_test, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, or the cast at construction throws ClassCastException.
   */
  @NonNull
  public static FragmentSelfTestBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A failed lookup breaks out with id holding the missing id. If test_header is absent,
    // btn_back through test_arcsoft resolve first, then id becomes R.id.test_header, and that id
    // is reported.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      Button btnReset = rootView.findViewById(id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_start_test;
      Button btnStartTest = rootView.findViewById(id);
      if (btnStartTest == null) {
        break missingId;
      }

      id = R.id.test_arcsoft;
      // Found as a plain View because only its existence is checked here; its typed children are
      // resolved by ItemTestBinding.bind below.
      View testArcsoft = rootView.findViewById(id);
      if (testArcsoft == null) {
        break missingId;
      }
      // Any exception from ItemTestBinding.bind propagates straight out of this method, bypassing
      // the missingId path, and the later ids are then never checked.
      ItemTestBinding binding_testArcsoft = ItemTestBinding.bind(testArcsoft);

      id = R.id.test_header;
      LinearLayout testHeader = rootView.findViewById(id);
      if (testHeader == null) {
        break missingId;
      }

      id = R.id.test_list;
      LinearLayout testList = rootView.findViewById(id);
      if (testList == null) {
        break missingId;
      }

      id = R.id.test_spinner;
      FrameLayout testSpinner = rootView.findViewById(id);
      if (testSpinner == null) {
        break missingId;
      }

      id = R.id.test_summary;
      LinearLayout testSummary = rootView.findViewById(id);
      if (testSummary == null) {
        break missingId;
      }

      id = R.id.test_tts;
      View testTts = rootView.findViewById(id);
      if (testTts == null) {
        break missingId;
      }
      // The second included item is wrapped the same way, after test_summary has been found.
      ItemTestBinding binding_testTts = ItemTestBinding.bind(testTts);

      id = R.id.tv_current_item;
      TextView tvCurrentItem = rootView.findViewById(id);
      if (tvCurrentItem == null) {
        break missingId;
      }

      id = R.id.tv_progress_pct;
      TextView tvProgressPct = rootView.findViewById(id);
      if (tvProgressPct == null) {
        break missingId;
      }

      id = R.id.tv_summary_detail;
      TextView tvSummaryDetail = rootView.findViewById(id);
      if (tvSummaryDetail == null) {
        break missingId;
      }

      id = R.id.tv_summary_title;
      TextView tvSummaryTitle = rootView.findViewById(id);
      if (tvSummaryTitle == null) {
        break missingId;
      }

      // Reached only when every plain lookup and both nested binds have succeeded.
      return new FragmentSelfTestBinding((LinearLayout) rootView, btnBack, btnReset, btnStartTest,
          binding_testArcsoft, testHeader, testList, testSpinner, testSummary, binding_testTts,
          tvCurrentItem, tvProgressPct, tvSummaryDetail, tvSummaryTitle);
    }
    // getResourceName yields a name of the form package:id/entry, so the message identifies which
    // view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
