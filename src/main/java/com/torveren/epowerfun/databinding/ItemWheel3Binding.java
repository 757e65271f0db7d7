/*
 * Inflates the item_wheel_3 layout, or binds to an existing copy, and keeps typed references to
 * its root ConstraintLayout and four children. These are an arrow image, an inner layout, and the
 * wh3 name and value texts. Both inflate overloads pass through bind. Bind either finds every
 * child or throws, so the public fields are never null. Each field is final and assigned once by
 * the private constructor.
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

public final class ItemWheel3Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemArrow;

  @NonNull
  public final ConstraintLayout layoutWheelValue;

  @NonNull
  public final TextView wh3ItemName;

  @NonNull
  public final TextView wh3ItemValue;

  /**
   * Called only by bind, which has already confirmed every view exists.
   */
  private ItemWheel3Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView itemArrow,
      @NonNull ConstraintLayout layoutWheelValue, @NonNull TextView wh3ItemName,
      @NonNull TextView wh3ItemValue) {
    this.rootView = rootView;
    this.itemArrow = itemArrow;
    this.layoutWheelValue = layoutWheelValue;
    this.wh3ItemName = wh3ItemName;
    this.wh3ItemValue = wh3ItemValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWheel3Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching means the root starts detached and has no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWheel3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater uses parent only for layout params. The addView below does
    // any attaching, and requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_wheel_3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWheel3Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups follow field order; id is written before each so that a break leaves it naming the
      // missing view.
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

      id = R.id.wh_3_item_name;
      TextView wh3ItemName = ViewBindings.findChildViewById(rootView, id);
      if (wh3ItemName == null) {
        break missingId;
      }

      id = R.id.wh_3_item_value;
      TextView wh3ItemValue = ViewBindings.findChildViewById(rootView, id);
      if (wh3ItemValue == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed; otherwise ClassCastException
      // is thrown.
      return new ItemWheel3Binding((ConstraintLayout) rootView, itemArrow, layoutWheelValue,
          wh3ItemName, wh3ItemValue);
    }
    // For example, if the first three views are found but wh_3_item_value is not, id ends as
    // R.id.wh_3_item_value, and that resource name is what the exception reports.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
