/*
 * Inflates the item_select layout, or binds to an existing copy, and keeps typed references to its
 * root ConstraintLayout and four child views. Both inflate overloads end in bind. Bind either
 * finds all four views or throws, so each public field can be marked non-null. The fields are
 * final and set once in the private constructor, so a binding always refers to the view tree it
 * was built from.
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

public final class ItemSelectBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemArrow;

  @NonNull
  public final ConstraintLayout layoutWheelValue;

  @NonNull
  public final TextView selItemName;

  @NonNull
  public final TextView selItemValue;

  /**
   * Private so that bind is the only way to build an instance; every view passed in has already
   * been null-checked there.
   */
  private ItemSelectBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView itemArrow,
      @NonNull ConstraintLayout layoutWheelValue, @NonNull TextView selItemName,
      @NonNull TextView selItemValue) {
    this.rootView = rootView;
    this.itemArrow = itemArrow;
    this.layoutWheelValue = layoutWheelValue;
    this.selItemName = selItemName;
    this.selItemValue = selItemValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true, so it only uses
    // parent for layout params; the addView below does the attaching, and that path needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSelectBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in field order, and id is set before each one so it always names the view that
      // was searched for last.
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

      id = R.id.sel_item_name;
      TextView selItemName = ViewBindings.findChildViewById(rootView, id);
      if (selItemName == null) {
        break missingId;
      }

      id = R.id.sel_item_value;
      TextView selItemValue = ViewBindings.findChildViewById(rootView, id);
      if (selItemValue == null) {
        break missingId;
      }

      // The cast needs the root handed to bind to be a ConstraintLayout; any other view type fails
      // here with ClassCastException.
      return new ItemSelectBinding((ConstraintLayout) rootView, itemArrow, layoutWheelValue,
          selItemName, selItemValue);
    }
    // For example, if item_arrow and layout_wheel_value are found but sel_item_name is not, id
    // still holds R.id.sel_item_name, and its full resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
