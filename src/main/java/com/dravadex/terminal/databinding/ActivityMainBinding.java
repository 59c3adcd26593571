/*
 * View binding for the main layout. inflate loads the layout and hands its root to bind, which
 * looks up the three required views by ID and builds the holder. Nothing is looked up again
 * afterwards, so the fields stay fixed for the binding's life.
 */
package com.dravadex.terminal.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dravadex.terminal.R;
import com.dravadex.terminal.ui.keyboard.CustomKeyboardView;

/**
 * Holds the views of activity_main: the camera preview, the fragment container above it and the
 * custom keyboard at the bottom. The face box overlay has no ID and is not held here.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout root, returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final GLSurfaceView cameraPreview;

  @NonNull
  public final CustomKeyboardView customKeyboard;

  @NonNull
  public final FrameLayout fragmentContainer;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull GLSurfaceView cameraPreview,
      @NonNull CustomKeyboardView customKeyboard, @NonNull FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.cameraPreview = cameraPreview;
    this.customKeyboard = customKeyboard;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach false so that it generates the root's layout params.
    // addView below attaches the root only when asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true with a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID of the view being looked up. The throw after the block reads it.
    int id;
    // id is set before each lookup, so the thrown message names the first missing view.
    missingId: {
      id = R.id.camera_preview;
      GLSurfaceView cameraPreview = rootView.findViewById(id);
      // findViewById searches the whole tree under the root, so each view may sit at any depth.
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.custom_keyboard;
      CustomKeyboardView customKeyboard = rootView.findViewById(id);
      if (customKeyboard == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout, or this cast throws.
      return new ActivityMainBinding((FrameLayout) rootView, cameraPreview, customKeyboard,
          fragmentContainer);
    }
    // Reached only through a break. The full resource name, in package:id/name form, names the
    // view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
