/*
 * Inflates the item_wheel_2 layout, or binds to an existing copy, and keeps typed references to
 * its root ConstraintLayout and five children. These are an arrow image, an inner layout, and
 * three texts for the wh2 name, unit and value. Both inflate overloads pass through bind. Bind
 * either finds all five children or throws, so every public field is non-null. The fields are
 * final and set once by the private constructor.
 */
package com.torveren.epowerfun.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveren.epowerfun.R;

public final class ItemWheel2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemArrow;

  @NonNull
  public final ConstraintLayout layoutWheelValue;

  @NonNull
  public final TextView wh2ItemName;

  @NonNull
  public final TextView wh2ItemUnit;

  @NonNull
  public final TextView wh2ItemValue;

  /**
   * Private; bind is the sole caller and supplies only views it has found.
   */
  private ItemWheel2Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView itemArrow,
      @NonNull ConstraintLayout layoutWheelValue, @NonNull TextView wh2ItemName,
      @NonNull TextView wh2ItemUnit, @NonNull TextView wh2ItemValue) {
    this.rootView = rootView;
    this.itemArrow = itemArrow;
    this.layoutWheelValue = layoutWheelValue;
    this.wh2ItemName = wh2ItemName;
    this.wh2ItemUnit = wh2ItemUnit;
    this.wh2ItemValue = wh2ItemValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWheel2Binding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is neither attached nor given a parent's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWheel2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent only provides layout params. Attaching happens
    // below through addView, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_wheel_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWheel2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The five lookups run in a fixed order, and id is updated before each, so the reported id
      // is that of the first absent view in this order.
      id = R.id.item_arrow;
      ImageView itemArrow = ViewBindings.findChildViewById(rootView, id);
      if (itemArrow == null) {
        break missingId;
      }

      id = R.id.layout_wheel_value;
      ConstraintLayout layoutWheelValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutWheelValue == null) {
        break missingId;
      }

      id = R.id.wh_2_item_name;
      TextView wh2ItemName = ViewBindings.findChildViewById(rootView, id);
      if (wh2ItemName == null) {
        break missingId;
      }

      // The unit text is looked up between name and value. If both unit and value are absent, the
      // unit id is the one reported.
      id = R.id.wh_2_item_unit;
      TextView wh2ItemUnit = ViewBindings.findChildViewById(rootView, id);
      if (wh2ItemUnit == null) {
        break missingId;
      }

      id = R.id.wh_2_item_value;
      TextView wh2ItemValue = ViewBindings.findChildViewById(rootView, id);
      if (wh2ItemValue == null) {
        break missingId;
      }

      // Casting requires a ConstraintLayout root, otherwise ClassCastException is thrown.
      return new ItemWheel2Binding((ConstraintLayout) rootView, itemArrow, layoutWheelValue,
          wh2ItemName, wh2ItemUnit, wh2ItemValue);
    }
    // For example, if wh_2_item_name is the first view not found, id holds R.id.wh_2_item_name,
    // and getResourceName turns it into the full name shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
