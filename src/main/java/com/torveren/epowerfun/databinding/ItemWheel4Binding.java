/*
 * Inflates the item_wheel_4 layout, or binds to an existing copy, and keeps typed references to
 * its root ConstraintLayout and four children. These are an arrow image, an inner layout, and the
 * wh4 name and value texts. Both inflate overloads end in bind. Bind either finds all children or
 * throws, so every public field is non-null. Fields are final and set only once in the private
 * constructor.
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

public final class ItemWheel4Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemArrow;

  @NonNull
  public final ConstraintLayout layoutWheelValue;

  @NonNull
  public final TextView wh4ItemName;

  @NonNull
  public final TextView wh4ItemValue;

  /**
   * Private so that instances come only from bind, after every view has passed its null check.
   */
  private ItemWheel4Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView itemArrow,
      @NonNull ConstraintLayout layoutWheelValue, @NonNull TextView wh4ItemName,
      @NonNull TextView wh4ItemValue) {
    this.rootView = rootView;
    this.itemArrow = itemArrow;
    this.layoutWheelValue = layoutWheelValue;
    this.wh4ItemName = wh4ItemName;
    this.wh4ItemValue = wh4ItemValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWheel4Binding inflate(@NonNull LayoutInflater inflater) {
    // Forwards with a null parent and no attaching, so the root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWheel4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not allowed to attach; parent only gives the root its layout params. Any
    // attaching happens in the addView below, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_wheel_4, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWheel4Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The order here fixes which id a failure reports. Id is set before each lookup so that it
      // names the view just searched for.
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

      id = R.id.wh_4_item_name;
      TextView wh4ItemName = ViewBindings.findChildViewById(rootView, id);
      if (wh4ItemName == null) {
        break missingId;
      }

      id = R.id.wh_4_item_value;
      TextView wh4ItemValue = ViewBindings.findChildViewById(rootView, id);
      if (wh4ItemValue == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout makes this cast throw ClassCastException.
      return new ItemWheel4Binding((ConstraintLayout) rootView, itemArrow, layoutWheelValue,
          wh4ItemName, wh4ItemValue);
    }
    // For example, if item_arrow is missing, the first check breaks at once, id is
    // R.id.item_arrow, and the remaining views are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
