/*
 * Inflates the my_n_pwd_view layout, or binds to an existing copy, and keeps typed references to
 * its root CardView, a TextInputEditText and a TextInputLayout. Both inflate overloads end in
 * bind. Bind either finds both children or throws, so the public fields are non-null. Fields are
 * final and set once.
 */
package com.torveren.epowerfun.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.torveren.epowerfun.R;

public final class MyNPwdViewBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextInputEditText et;

  @NonNull
  public final TextInputLayout til;

  /**
   * Private; reached only from bind after both views are found.
   */
  private MyNPwdViewBinding(@NonNull CardView rootView, @NonNull TextInputEditText et,
      @NonNull TextInputLayout til) {
    this.rootView = rootView;
    this.et = et;
    this.til = til;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static MyNPwdViewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with no attaching leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyNPwdViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent only supplies layout params. Attaching goes through
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.my_n_pwd_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyNPwdViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The edit text is searched before the layout, so if both are absent the reported id is
      // R.id.et.
      id = R.id.et;
      TextInputEditText et = ViewBindings.findChildViewById(rootView, id);
      if (et == null) {
        break missingId;
      }

      id = R.id.til;
      TextInputLayout til = ViewBindings.findChildViewById(rootView, id);
      if (til == null) {
        break missingId;
      }

      // Unlike the other layouts, the root here must be a CardView, or this cast throws
      // ClassCastException.
      return new MyNPwdViewBinding((CardView) rootView, et, til);
    }
    // For example, if et is found but til is not, id holds R.id.til, and its resource name appears
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
