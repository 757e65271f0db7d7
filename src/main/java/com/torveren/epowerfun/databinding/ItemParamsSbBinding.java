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
import com.xw.repo.BubbleSeekBar;

/**
 * Typed view references for item_params_sb (a settings row with a seek bar).
 */
public final class ItemParamsSbBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BubbleSeekBar mySeekbar;

  @NonNull
  public final TextView sbItemName;

  @NonNull
  public final TextView sbItemValue;

  private ItemParamsSbBinding(@NonNull LinearLayout rootView, @NonNull BubbleSeekBar mySeekbar,
      @NonNull TextView sbItemName, @NonNull TextView sbItemValue) {
    this.rootView = rootView;
    this.mySeekbar = mySeekbar;
    this.sbItemName = sbItemName;
    this.sbItemValue = sbItemValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemParamsSbBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached binding whose root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemParamsSbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the layout root, and parent still sets its layout
    // params. A null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.item_params_sb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemParamsSbBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checked in field order; only descendants of rootView are searched.
    missingId: {
      id = R.id.my_seekbar;
      BubbleSeekBar mySeekbar = ViewBindings.findChildViewById(rootView, id);
      if (mySeekbar == null) {
        break missingId;
      }

      id = R.id.sb_item_name;
      TextView sbItemName = ViewBindings.findChildViewById(rootView, id);
      if (sbItemName == null) {
        break missingId;
      }

      id = R.id.sb_item_value;
      TextView sbItemValue = ViewBindings.findChildViewById(rootView, id);
      if (sbItemValue == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemParamsSbBinding((LinearLayout) rootView, mySeekbar, sbItemName, sbItemValue);
    }
    // The resource name makes the message point at the layout id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
