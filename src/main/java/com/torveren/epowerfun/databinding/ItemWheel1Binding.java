/*
 * Inflates the item_wheel_1 layout, or binds to an existing copy, and keeps typed references to
 * its root ConstraintLayout and four children. These are an arrow image, an inner layout, and the
 * wh1 name and value texts. Both inflate overloads pass through bind. Bind either finds every
 * child or throws, so the non-null marks on the public fields hold. All fields are final and
 * assigned once in the private constructor.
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

public final class ItemWheel1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemArrow;

  @NonNull
  public final ConstraintLayout layoutWheelValue;

  @NonNull
  public final TextView wh1ItemName;

  @NonNull
  public final TextView wh1ItemValue;

  /**
   * Reached only from bind, so each argument has already been checked for null.
   */
  private ItemWheel1Binding(@NonNull ConstraintLayout rootView, @NonNull ImageView itemArrow,
      @NonNull ConstraintLayout layoutWheelValue, @NonNull TextView wh1ItemName,
      @NonNull TextView wh1ItemValue) {
    this.rootView = rootView;
    this.itemArrow = itemArrow;
    this.layoutWheelValue = layoutWheelValue;
    this.wh1ItemName = wh1ItemName;
    this.wh1ItemValue = wh1ItemValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWheel1Binding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWheel1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, while parent still shapes the root's layout
    // params. The explicit addView then attaches only on request, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_wheel_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWheel1Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup first stores its id, so a break always leaves id naming the view that was not
      // found.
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

      id = R.id.wh_1_item_name;
      TextView wh1ItemName = ViewBindings.findChildViewById(rootView, id);
      if (wh1ItemName == null) {
        break missingId;
      }

      id = R.id.wh_1_item_value;
      TextView wh1ItemValue = ViewBindings.findChildViewById(rootView, id);
      if (wh1ItemValue == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout; a different root type throws
      // ClassCastException.
      return new ItemWheel1Binding((ConstraintLayout) rootView, itemArrow, layoutWheelValue,
          wh1ItemName, wh1ItemValue);
    }
    // For example, with item_arrow present and layout_wheel_value absent, the second check breaks
    // out and the message names R.id.layout_wheel_value. No later lookup runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
