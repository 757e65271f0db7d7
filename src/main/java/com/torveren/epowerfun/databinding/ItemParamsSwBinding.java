package com.torveren.epowerfun.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveren.epowerfun.R;
import com.torveren.epowerfun.widget.MySwitchButton;

/**
 * Typed view references for item_params_sw (a settings row with a switch).
 */
public final class ItemParamsSwBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView swItemName;

  @NonNull
  public final MySwitchButton swItemValue;

  private ItemParamsSwBinding(@NonNull LinearLayout rootView, @NonNull TextView swItemName,
      @NonNull MySwitchButton swItemValue) {
    this.rootView = rootView;
    this.swItemName = swItemName;
    this.swItemValue = swItemValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemParamsSwBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached binding whose root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemParamsSwBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the layout root, and parent still sets its layout
    // params. A null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.item_params_sw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemParamsSwBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checked in field order; only descendants of rootView are searched.
    missingId: {
      id = R.id.sw_item_name;
      TextView swItemName = ViewBindings.findChildViewById(rootView, id);
      if (swItemName == null) {
        break missingId;
      }

      id = R.id.sw_item_value;
      MySwitchButton swItemValue = ViewBindings.findChildViewById(rootView, id);
      if (swItemValue == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemParamsSwBinding((LinearLayout) rootView, swItemName, swItemValue);
    }
    // The resource name makes the message point at the layout id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
