/*
 * Inflates the left_drawer_item layout, or binds to an existing copy, and keeps typed references
 * to its root ConstraintLayout, a name text and an inner layout. Both inflate overloads end in
 * bind. Bind finds both children or throws, so the public fields are never null. The fields are
 * final and set once.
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

public final class LeftDrawerItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final ConstraintLayout layoutItem;

  /**
   * Only bind constructs instances, after checking both views.
   */
  private LeftDrawerItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView itemName,
      @NonNull ConstraintLayout layoutItem) {
    this.rootView = rootView;
    this.itemName = itemName;
    this.layoutItem = layoutItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LeftDrawerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LeftDrawerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater uses parent only for layout params. The addView below
    // attaches when requested, and needs parent to be non-null.
    View root = inflater.inflate(R.layout.left_drawer_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LeftDrawerItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Id is set before each lookup so that, on a break, it names the view that was not found.
      id = R.id.item_name;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.layout_item;
      ConstraintLayout layoutItem = ViewBindings.findChildViewById(rootView, id);
      if (layoutItem == null) {
        break missingId;
      }

      // The cast needs a ConstraintLayout root; otherwise ClassCastException is thrown.
      return new LeftDrawerItemBinding((ConstraintLayout) rootView, itemName, layoutItem);
    }
    // For example, if item_name is found but layout_item is not, id holds R.id.layout_item, and
    // its resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
