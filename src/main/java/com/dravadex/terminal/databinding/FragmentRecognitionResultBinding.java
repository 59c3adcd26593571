/*
 * Gives typed access to the views of the fragment_recognition_result layout, whose root is a
 * FrameLayout. inflate creates that layout and passes its root to bind, and bind can also be
 * called directly on an existing tree. bind searches for each required id in a fixed order and
 * constructs the binding only when every view is present. The first missing id ends the search
 * with an exception naming it. Some fields are typed as plain View, namely the alarm dots and the
 * countdown fill, so callers get only the View API on them unless they cast.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;

/**
 * Built only through bind, since the constructor is private.
 */
public final class FragmentRecognitionResultBinding implements ViewBinding {
  /**
   * The FrameLayout passed to bind; getRoot returns this same view, and every other field was
   * found within it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Held as a plain View, so the binding promises nothing about its subclass; code needing more
   * than View methods must cast it.
   */
  @NonNull
  public final View alarmDot1;

  @NonNull
  public final View alarmDot2;

  @NonNull
  public final View alarmDot3;

  @NonNull
  public final LinearLayout alarmIndicator;

  @NonNull
  public final FrameLayout countdownContainer;

  /**
   * Also a plain View, unlike its container countdownContainer, which is typed FrameLayout.
   */
  @NonNull
  public final View countdownFill;

  @NonNull
  public final ImageView ivCenterIcon;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final LinearLayout layoutCenter;

  @NonNull
  public final LinearLayout layoutSuccess;

  @NonNull
  public final LinearLayout resultOverlay;

  @NonNull
  public final TextView tvDepartment;

  @NonNull
  public final TextView tvEmployeeId;

  @NonNull
  public final TextView tvMainMsg;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvStatusBig;

  @NonNull
  public final TextView tvSubMsg;

  /**
   * Only assigns fields; bind has already rejected nulls, so no argument arrives null.
   */
  private FragmentRecognitionResultBinding(@NonNull FrameLayout rootView,
      @NonNull View alarmDot1, @NonNull View alarmDot2, @NonNull View alarmDot3,
      @NonNull LinearLayout alarmIndicator, @NonNull FrameLayout countdownContainer,
      @NonNull View countdownFill, @NonNull ImageView ivCenterIcon, @NonNull ImageView ivPhoto,
      @NonNull LinearLayout layoutCenter, @NonNull LinearLayout layoutSuccess,
      @NonNull LinearLayout resultOverlay, @NonNull TextView tvDepartment,
      @NonNull TextView tvEmployeeId, @NonNull TextView tvMainMsg, @NonNull TextView tvName,
      @NonNull TextView tvStatusBig, @NonNull TextView tvSubMsg) {
    this.rootView = rootView;
    this.alarmDot1 = alarmDot1;
    this.alarmDot2 = alarmDot2;
    this.alarmDot3 = alarmDot3;
    this.alarmIndicator = alarmIndicator;
    this.countdownContainer = countdownContainer;
    this.countdownFill = countdownFill;
    this.ivCenterIcon = ivCenterIcon;
    this.ivPhoto = ivPhoto;
    this.layoutCenter = layoutCenter;
    this.layoutSuccess = layoutSuccess;
    this.resultOverlay = resultOverlay;
    this.tvDepartment = tvDepartment;
    this.tvEmployeeId = tvEmployeeId;
    this.tvMainMsg = tvMainMsg;
    this.tvName = tvName;
    this.tvStatusBig = tvStatusBig;
    this.tvSubMsg = tvSubMsg;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, leaving the root detached and without container LayoutParams; the
   * caller attaches getRoot() itself.
   */
  @NonNull
  public static FragmentRecognitionResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecognitionResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the returned view is the layout root that bind
    // expects; parent is still passed so the root's LayoutParams match that container.
    View root = inflater.inflate(R.layout.fragment_recognition_result, parent, false);
    // A true attachToParent requires a non-null parent, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a FrameLayout, because the constructor call casts it; any other root type
   * throws ClassCastException after all lookups succeed.
   */
  @NonNull
  public static FragmentRecognitionResultBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // On the first missing view the break leaves id holding that view's id. If alarm_dot_2 is
    // absent, alarm_dot_1 is found, id becomes R.id.alarm_dot_2, control jumps past the return,
    // and the exception names alarm_dot_2. No later ids are checked.
    missingId: {
      id = R.id.alarm_dot_1;
      View alarmDot1 = rootView.findViewById(id);
      if (alarmDot1 == null) {
        break missingId;
      }

      id = R.id.alarm_dot_2;
      View alarmDot2 = rootView.findViewById(id);
      if (alarmDot2 == null) {
        break missingId;
      }

      id = R.id.alarm_dot_3;
      View alarmDot3 = rootView.findViewById(id);
      if (alarmDot3 == null) {
        break missingId;
      }

      id = R.id.alarm_indicator;
      // The generic findViewById result is cast on assignment, so a view with this id but of a
      // non-LinearLayout type throws ClassCastException here rather than being treated as missing.
      LinearLayout alarmIndicator = rootView.findViewById(id);
      if (alarmIndicator == null) {
        break missingId;
      }

      id = R.id.countdown_container;
      FrameLayout countdownContainer = rootView.findViewById(id);
      if (countdownContainer == null) {
        break missingId;
      }

      id = R.id.countdown_fill;
      View countdownFill = rootView.findViewById(id);
      if (countdownFill == null) {
        break missingId;
      }

      id = R.id.iv_center_icon;
      ImageView ivCenterIcon = rootView.findViewById(id);
      if (ivCenterIcon == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      ImageView ivPhoto = rootView.findViewById(id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.layout_center;
      LinearLayout layoutCenter = rootView.findViewById(id);
      if (layoutCenter == null) {
        break missingId;
      }

      id = R.id.layout_success;
      LinearLayout layoutSuccess = rootView.findViewById(id);
      if (layoutSuccess == null) {
        break missingId;
      }

      id = R.id.result_overlay;
      LinearLayout resultOverlay = rootView.findViewById(id);
      if (resultOverlay == null) {
        break missingId;
      }

      id = R.id.tv_department;
      TextView tvDepartment = rootView.findViewById(id);
      if (tvDepartment == null) {
        break missingId;
      }

      id = R.id.tv_employee_id;
      TextView tvEmployeeId = rootView.findViewById(id);
      if (tvEmployeeId == null) {
        break missingId;
      }

      id = R.id.tv_main_msg;
      TextView tvMainMsg = rootView.findViewById(id);
      if (tvMainMsg == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = rootView.findViewById(id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_status_big;
      TextView tvStatusBig = rootView.findViewById(id);
      if (tvStatusBig == null) {
        break missingId;
      }

      id = R.id.tv_sub_msg;
      TextView tvSubMsg = rootView.findViewById(id);
      if (tvSubMsg == null) {
        break missingId;
      }

      // Reached only after every lookup returned a view.
      return new FragmentRecognitionResultBinding((FrameLayout) rootView, alarmDot1, alarmDot2,
          alarmDot3, alarmIndicator, countdownContainer, countdownFill, ivCenterIcon, ivPhoto,
          layoutCenter, layoutSuccess, resultOverlay, tvDepartment, tvEmployeeId, tvMainMsg, tvName,
          tvStatusBig, tvSubMsg);
    }
    // The id is turned into its resource name of the form package:id/entry, so the message names
    // the view, for example ending in id/alarm_dot_2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
