/*
 * Inflates the item_text layout, or binds to an existing copy, and keeps typed references to its
 * root ConstraintLayout, an arrow image, name and value texts, and an inner layout. Both inflate
 * overloads end in bind. Bind either resolves all four children or throws, so every public field
 * is non-null once construction succeeds. The fields are final, so a binding never switches to
 * another view tree.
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

public final class ItemTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemArrow;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemValue;

  @NonNull
  public final ConstraintLayout layoutWheelValue;

  /**
   * Only bind calls this constructor, after checking each view for null.
   */
  private ItemTextBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView itemArrow,
      @NonNull TextView itemName, @NonNull TextView itemValue,
      @NonNull ConstraintLayout layoutWheelValue) {
    this.rootView = rootView;
    this.itemArrow = itemArrow;
    this.itemName = itemName;
    this.itemValue = itemValue;
    this.layoutWheelValue = layoutWheelValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the returned root has no parent and no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the inflater's caller: false is passed here so that parent only
    // supplies layout params. When attachToParent is true, parent must not be null, because
    // addView is called on it.
    View root = inflater.inflate(R.layout.item_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTextBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The order of these lookups decides which id a failure reports: the first view that is
      // absent, counted from item_arrow.
      id = R.id.item_arrow;
      ImageView itemArrow = ViewBindings.findChildViewById(rootView, id);
      if (itemArrow == null) {
        break missingId;
      }

      id = R.id.item_name;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.item_value;
      TextView itemValue = ViewBindings.findChildViewById(rootView, id);
      if (itemValue == null) {
        break missingId;
      }

      id = R.id.layout_wheel_value;
      ConstraintLayout layoutWheelValue = ViewBindings.findChildViewById(rootView, id);
      if (layoutWheelValue == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ItemTextBinding((ConstraintLayout) rootView, itemArrow, itemName, itemValue,
          layoutWheelValue);
    }
    // For example, if only layout_wheel_value is missing, all three earlier lookups pass, id ends
    // as R.id.layout_wheel_value, and that resource name appears in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
