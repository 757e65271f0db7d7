/*
 * Inflates the layout_my_textview layout, or binds to an existing copy, and keeps typed references
 * to its root ConstraintLayout, an arrow image, and name and value texts. Both inflate overloads
 * end in bind. Bind either resolves all three children or throws, so every public field is
 * non-null. Fields are final and set once in the private constructor.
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

public final class LayoutMyTextviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView itemArrow;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemValue;

  /**
   * Private; bind is the only caller and passes only views it has found.
   */
  private LayoutMyTextviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView itemArrow, @NonNull TextView itemName, @NonNull TextView itemValue) {
    this.rootView = rootView;
    this.itemArrow = itemArrow;
    this.itemName = itemName;
    this.itemValue = itemValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMyTextviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and false, so the root starts detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMyTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout params. The
    // addView below attaches when asked, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_my_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMyTextviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Id is assigned before each lookup, in field order, so a break leaves it naming the missing
      // view.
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

      // Requires a ConstraintLayout root; any other type throws ClassCastException at this cast.
      return new LayoutMyTextviewBinding((ConstraintLayout) rootView, itemArrow, itemName,
          itemValue);
    }
    // For example, if item_arrow is present and item_name is absent, the second check breaks, and
    // the message names R.id.item_name without item_value being looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
