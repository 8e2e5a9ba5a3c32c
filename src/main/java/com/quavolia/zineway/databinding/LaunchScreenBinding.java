/*
 * Binds the launch screen layout's views to typed fields. Inflating turns the layout into a view
 * tree and can add it to a parent, and binding then looks up the three required children and keeps
 * them with the root. A missing child stops binding with an exception that names its resource.
 */
package com.quavolia.zineway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavolia.zineway.R;

public final class LaunchScreenBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView iconHuma;

  @NonNull
  public final ImageView iconElvavia;

  @NonNull
  public final RelativeLayout waitingWheelCircle;

  private LaunchScreenBinding(@NonNull RelativeLayout rootView, @NonNull ImageView iconHuma,
      @NonNull ImageView iconElvavia, @NonNull RelativeLayout waitingWheelCircle) {
    this.rootView = rootView;
    this.iconHuma = iconHuma;
    this.iconElvavia = iconElvavia;
    this.waitingWheelCircle = waitingWheelCircle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LaunchScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters are not resolved against any container, and the
    // view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LaunchScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so that layout parameters resolve against it, but attachment is done
    // separately so that inflate returns the layout root rather than the parent.
    View root = inflater.inflate(R.layout.launch_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LaunchScreenBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its resource name.
    int id;
    missingId: {
      id = R.id.iconHuma;
      ImageView iconHuma = ViewBindings.findChildViewById(rootView, id);
      if (iconHuma == null) {
        break missingId;
      }

      id = R.id.iconElvavia;
      ImageView iconElvavia = ViewBindings.findChildViewById(rootView, id);
      if (iconElvavia == null) {
        break missingId;
      }

      id = R.id.waitingWheelCircle;
      RelativeLayout waitingWheelCircle = ViewBindings.findChildViewById(rootView, id);
      if (waitingWheelCircle == null) {
        break missingId;
      }

      // The cast requires the root of the bound tree to be a RelativeLayout, otherwise a
      // ClassCastException is thrown.
      return new LaunchScreenBinding((RelativeLayout) rootView, iconHuma, iconElvavia,
          waitingWheelCircle);
    }
    // Each lookup assigns id before it checks, so id still holds the resource of the child that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
