/*
 * Holds typed references to the views of the password layout, each looked up by id once, at bind
 * time. Both inflate overloads end in bind. bind stops with the id of the first view it cannot
 * find, so a binding that is returned has every field non-null. The root is a LinearLayout, and
 * the three text boxes, three edit fields, the confirm button and the toolbar are all searched for
 * among its descendants.
 */
package com.torveren.epowerfun.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torveren.epowerfun.R;
import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

/**
 * Typed view references for fragment_password (the password screen; each ExtendedEditText sits
 * inside its TextFieldBoxes).
 */
public final class FragmentPasswordBinding implements ViewBinding {
  /**
   * The layout root that getRoot returns; it is not a public field.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every field is final and set only in the constructor, so a binding never points at other views
   * later.
   */
  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final TextFieldBoxes confirmPassword;

  @NonNull
  public final ExtendedEditText etConfirmPassword;

  @NonNull
  public final ExtendedEditText etNewPassword;

  @NonNull
  public final ExtendedEditText etOldPassword;

  @NonNull
  public final TextFieldBoxes newPassword;

  @NonNull
  public final TextFieldBoxes oldPassword;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private: instances come only from bind, which has already checked that no argument is null.
   */
  private FragmentPasswordBinding(@NonNull LinearLayout rootView, @NonNull Button btnConfirm,
      @NonNull TextFieldBoxes confirmPassword, @NonNull ExtendedEditText etConfirmPassword,
      @NonNull ExtendedEditText etNewPassword, @NonNull ExtendedEditText etOldPassword,
      @NonNull TextFieldBoxes newPassword, @NonNull TextFieldBoxes oldPassword,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.confirmPassword = confirmPassword;
    this.etConfirmPassword = etConfirmPassword;
    this.etNewPassword = etNewPassword;
    this.etOldPassword = etOldPassword;
    this.newPassword = newPassword;
    this.oldPassword = oldPassword;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that bind received, on every call.
    return rootView;
  }

  @NonNull
  public static FragmentPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached binding whose root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false, inflate returns the layout root, and parent still sets its layout
    // params. A null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.fragment_password, parent, false);
    if (attachToParent) {
      // Added after inflation, so the root becomes the parent's last child.
      parent.addView(root);
    }
    // bind runs on the root whether or not it was attached.
    return bind(root);
  }

  @NonNull
  public static FragmentPasswordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checked in field order; only descendants of rootView are searched.
    missingId: {
      // Only the first missing id is reported; e.g. if btnConfirm and toolbar are both missing,
      // the message names btnConfirm.
      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.confirmPassword;
      // If the view with this id is of another type, the assignment throws ClassCastException
      // instead of leaving the block.
      TextFieldBoxes confirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (confirmPassword == null) {
        break missingId;
      }

      id = R.id.etConfirmPassword;
      ExtendedEditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.etNewPassword;
      ExtendedEditText etNewPassword = ViewBindings.findChildViewById(rootView, id);
      if (etNewPassword == null) {
        break missingId;
      }

      id = R.id.etOldPassword;
      ExtendedEditText etOldPassword = ViewBindings.findChildViewById(rootView, id);
      if (etOldPassword == null) {
        break missingId;
      }

      id = R.id.newPassword;
      TextFieldBoxes newPassword = ViewBindings.findChildViewById(rootView, id);
      if (newPassword == null) {
        break missingId;
      }

      id = R.id.oldPassword;
      TextFieldBoxes oldPassword = ViewBindings.findChildViewById(rootView, id);
      if (oldPassword == null) {
        break missingId;
      }

      // The toolbar is the last check; reaching the return means all eight views were found.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new FragmentPasswordBinding((LinearLayout) rootView, btnConfirm, confirmPassword,
          etConfirmPassword, etNewPassword, etOldPassword, newPassword, oldPassword, toolbar);
    }
    // The resource name makes the message point at the layout id.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the message, and no partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
