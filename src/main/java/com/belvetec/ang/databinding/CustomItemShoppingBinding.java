/*
 * Binds the views of the custom_item_shopping layout, a row layout with price, gift, time and VIP
 * title parts, to typed fields. Both inflate overloads end in bind, which searches the inflated
 * root for each of nine required children by id. A Group helper is located the same way as the
 * ordinary views. Only when every lookup succeeds does the private constructor store them, so a
 * built instance never holds a null field.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class CustomItemShoppingBinding implements ViewBinding {
  /**
   * The inflated root, cast to ConstraintLayout in bind and returned unchanged by getRoot;
   * clLayout is a separate, nested ConstraintLayout found by its own id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clLayout;

  @NonNull
  public final Group groupVipTitle;

  @NonNull
  public final ImageView ivVipTitle;

  @NonNull
  public final LinearLayout layoutVipTitle;

  @NonNull
  public final TextView tvEquivalent;

  @NonNull
  public final TextView tvGift;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUsd;

  @NonNull
  public final TextView tvVipText;

  private CustomItemShoppingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clLayout, @NonNull Group groupVipTitle,
      @NonNull ImageView ivVipTitle, @NonNull LinearLayout layoutVipTitle,
      @NonNull TextView tvEquivalent, @NonNull TextView tvGift, @NonNull TextView tvTime,
      @NonNull TextView tvUsd, @NonNull TextView tvVipText) {
    this.rootView = rootView;
    this.clLayout = clLayout;
    this.groupVipTitle = groupVipTitle;
    this.ivVipTitle = ivVipTitle;
    this.layoutVipTitle = layoutVipTitle;
    this.tvEquivalent = tvEquivalent;
    this.tvGift = tvGift;
    this.tvTime = tvTime;
    this.tvUsd = tvUsd;
    this.tvVipText = tvVipText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomItemShoppingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the row root gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomItemShoppingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by inflate itself; the parent is used only to build layout
    // params, and attaching happens in the next step when asked.
    View root = inflater.inflate(R.layout.custom_item_shopping, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomItemShoppingBinding bind(@NonNull View rootView) {
    int id;
    // Any null result breaks out of this block with id left at the id that was just searched,
    // which is what the error path reports.
    missingId: {
      // Checks run top to bottom, so if several views are missing, only the first in this order
      // appears in the exception.
      id = R.id.cl_layout;
      ConstraintLayout clLayout = ViewBindings.findChildViewById(rootView, id);
      if (clLayout == null) {
        break missingId;
      }

      id = R.id.group_vip_title;
      Group groupVipTitle = ViewBindings.findChildViewById(rootView, id);
      if (groupVipTitle == null) {
        break missingId;
      }

      id = R.id.iv_vip_title;
      ImageView ivVipTitle = ViewBindings.findChildViewById(rootView, id);
      if (ivVipTitle == null) {
        break missingId;
      }

      id = R.id.layout_vip_title;
      LinearLayout layoutVipTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutVipTitle == null) {
        break missingId;
      }

      id = R.id.tv_equivalent;
      TextView tvEquivalent = ViewBindings.findChildViewById(rootView, id);
      if (tvEquivalent == null) {
        break missingId;
      }

      id = R.id.tv_gift;
      TextView tvGift = ViewBindings.findChildViewById(rootView, id);
      if (tvGift == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_usd;
      TextView tvUsd = ViewBindings.findChildViewById(rootView, id);
      if (tvUsd == null) {
        break missingId;
      }

      id = R.id.tv_vip_text;
      TextView tvVipText = ViewBindings.findChildViewById(rootView, id);
      if (tvVipText == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout itself; any other root type fails this cast with
      // ClassCastException.
      return new CustomItemShoppingBinding((ConstraintLayout) rootView, clLayout, groupVipTitle,
          ivVipTitle, layoutVipTitle, tvEquivalent, tvGift, tvTime, tvUsd, tvVipText);
    }
    // Example: if every view through tv_time is found but tv_usd is not, id equals R.id.tv_usd
    // here, and the message ends with its full resource name, "id/tv_usd" after the package
    // prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
