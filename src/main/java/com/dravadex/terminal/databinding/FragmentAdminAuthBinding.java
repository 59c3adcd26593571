/*
 * Holds typed references to the views of the fragment_admin_auth layout under a FrameLayout root:
 * a back button, an eye toggle button, a custom keyboard, a password field and an error text.
 * Callers get an instance through inflate, which creates the layout and passes its root to bind,
 * or they call bind directly on a root that is already inflated. bind looks up each view, and the
 * private constructor only stores what bind found.
 */
package com.dravadex.terminal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;
import com.dravadex.terminal.ui.keyboard.CustomKeyboardView;

public final class FragmentAdminAuthBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnToggleEye;

  @NonNull
  public final CustomKeyboardView keyboard;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final TextView tvError;

  private FragmentAdminAuthBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnToggleEye, @NonNull CustomKeyboardView keyboard,
      @NonNull EditText passwordInput, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnToggleEye = btnToggleEye;
    this.keyboard = keyboard;
    this.passwordInput = passwordInput;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from it while
    // leaving the attaching to the next step; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_admin_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminAuthBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the first view not found, and the
    // views after it are not searched.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = rootView.findViewById(id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_toggle_eye;
      ImageButton btnToggleEye = rootView.findViewById(id);
      if (btnToggleEye == null) {
        break missingId;
      }

      id = R.id.keyboard;
      CustomKeyboardView keyboard = rootView.findViewById(id);
      if (keyboard == null) {
        break missingId;
      }

      id = R.id.password_input;
      EditText passwordInput = rootView.findViewById(id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = rootView.findViewById(id);
      if (tvError == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout.
      return new FragmentAdminAuthBinding((FrameLayout) rootView, btnBack, btnToggleEye, keyboard,
          passwordInput, tvError);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
