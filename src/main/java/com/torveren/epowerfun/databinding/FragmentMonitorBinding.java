/*
 * Inflates the fragment_monitor layout and ties seven of its descendant views to final fields,
 * failing at once if any is absent. The one-argument inflate passes to the three-argument inflate,
 * which inflates without attaching, adds the root to the parent only if asked, then hands the root
 * to bind. bind looks up each id in turn and builds the binding only after every view is found.
 * BaseFragment finds the three-argument inflate by reflection, so it must stay static with exactly
 * (LayoutInflater, ViewGroup, boolean) parameters.
 */
package com.torveren.epowerfun.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveren.epowerfun.R;
import com.torveren.epowerfun.widget.DoubleMeter;
import com.torveren.epowerfun.widget.TextViewDrawable;

/**
 * Typed view references for fragment_monitor (the home screen: the dashboard meter, the device name
 * and the five buttons).
 */
public final class FragmentMonitorBinding implements ViewBinding {
  /**
   * The inflated layout root; getRoot returns it, and bind searches beneath it for every field
   * below.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextViewDrawable btnBle;

  @NonNull
  public final TextViewDrawable btnDetails;

  @NonNull
  public final TextViewDrawable btnGear;

  @NonNull
  public final TextViewDrawable btnLock;

  @NonNull
  public final TextViewDrawable btnSettings;

  /**
   * The XML element with this id must be a DoubleMeter or subclass, or the assignment in bind
   * throws ClassCastException.
   */
  @NonNull
  public final DoubleMeter dashboard;

  @NonNull
  public final TextView nameMiddle;

  /**
   * Private, so instances come only from bind, which passes every reference only after its null
   * check.
   */
  private FragmentMonitorBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextViewDrawable btnBle, @NonNull TextViewDrawable btnDetails,
      @NonNull TextViewDrawable btnGear, @NonNull TextViewDrawable btnLock,
      @NonNull TextViewDrawable btnSettings, @NonNull DoubleMeter dashboard,
      @NonNull TextView nameMiddle) {
    this.rootView = rootView;
    this.btnBle = btnBle;
    this.btnDetails = btnDetails;
    this.btnGear = btnGear;
    this.btnLock = btnLock;
    this.btnSettings = btnSettings;
    this.dashboard = dashboard;
    this.nameMiddle = nameMiddle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMonitorBinding inflate(@NonNull LayoutInflater inflater) {
    // Attach is false here, so the null parent never reaches addView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the layout root, and parent still sets its layout
    // params. A null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.fragment_monitor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMonitorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checked in field order; only descendants of rootView are searched.
    missingId: {
      // The id is set before each lookup so a break reports that view; e.g. with btnGear and
      // btnLock both absent, id still holds R.id.btnGear when the block is left.
      id = R.id.btnBle;
      TextViewDrawable btnBle = ViewBindings.findChildViewById(rootView, id);
      if (btnBle == null) {
        break missingId;
      }

      id = R.id.btnDetails;
      TextViewDrawable btnDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnDetails == null) {
        break missingId;
      }

      id = R.id.btnGear;
      TextViewDrawable btnGear = ViewBindings.findChildViewById(rootView, id);
      if (btnGear == null) {
        break missingId;
      }

      id = R.id.btnLock;
      TextViewDrawable btnLock = ViewBindings.findChildViewById(rootView, id);
      if (btnLock == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      TextViewDrawable btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.dashboard;
      DoubleMeter dashboard = ViewBindings.findChildViewById(rootView, id);
      if (dashboard == null) {
        break missingId;
      }

      id = R.id.name_middle;
      TextView nameMiddle = ViewBindings.findChildViewById(rootView, id);
      if (nameMiddle == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout gives ClassCastException here, whereas a missing
      // child gives the NullPointerException below.
      return new FragmentMonitorBinding((ConstraintLayout) rootView, btnBle, btnDetails, btnGear,
          btnLock, btnSettings, dashboard, nameMiddle);
    }
    // getResourceName gives the id in package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
