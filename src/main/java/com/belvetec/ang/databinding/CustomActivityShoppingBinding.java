/*
 * Binds the views of the custom_activity_shopping layout to typed fields so callers reach them
 * without repeated id lookups. Callers either inflate the layout, which ends in bind, or hand an
 * already inflated root straight to bind. bind looks up each required child by id, and the
 * constructor runs only when all eight are found, so every public field is non-null once an
 * instance exists.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class CustomActivityShoppingBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which the ViewBinding contract requires; it is typed
   * as ConstraintLayout because bind casts the root to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CardView cvBottom;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llTips;

  @NonNull
  public final RecyclerView rv;

  @NonNull
  public final TextView tvGoldBenefit;

  @NonNull
  public final TextView tvPlatinumBenefit;

  @NonNull
  public final TextView tvRechargeHint;

  @NonNull
  public final TextView tvTitle;

  private CustomActivityShoppingBinding(@NonNull ConstraintLayout rootView,
      @NonNull CardView cvBottom, @NonNull ImageView ivBack, @NonNull LinearLayout llTips,
      @NonNull RecyclerView rv, @NonNull TextView tvGoldBenefit, @NonNull TextView tvPlatinumBenefit,
      @NonNull TextView tvRechargeHint, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cvBottom = cvBottom;
    this.ivBack = ivBack;
    this.llTips = llTips;
    this.rv = rv;
    this.tvGoldBenefit = tvGoldBenefit;
    this.tvPlatinumBenefit = tvPlatinumBenefit;
    this.tvRechargeHint = tvRechargeHint;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomActivityShoppingBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflated root gets no layout params from any parent and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomActivityShoppingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets a non-null parent supply layout params, while
    // the actual attach is done separately below.
    View root = inflater.inflate(R.layout.custom_activity_shopping, parent, false);
    // Passing true with a null parent is not allowed, since addView is then called on that parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomActivityShoppingBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path; id is assigned
    // before each search, so after a break it still holds the id of the first view not found.
    missingId: {
      // Lookups run in this fixed order, so when several views are absent, only the first one in
      // this order is reported.
      id = R.id.cv_bottom;
      CardView cvBottom = ViewBindings.findChildViewById(rootView, id);
      if (cvBottom == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ll_tips;
      LinearLayout llTips = ViewBindings.findChildViewById(rootView, id);
      if (llTips == null) {
        break missingId;
      }

      id = R.id.rv;
      RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
      if (rv == null) {
        break missingId;
      }

      id = R.id.tv_gold_benefit;
      TextView tvGoldBenefit = ViewBindings.findChildViewById(rootView, id);
      if (tvGoldBenefit == null) {
        break missingId;
      }

      id = R.id.tv_platinum_benefit;
      TextView tvPlatinumBenefit = ViewBindings.findChildViewById(rootView, id);
      if (tvPlatinumBenefit == null) {
        break missingId;
      }

      id = R.id.tv_recharge_hint;
      TextView tvRechargeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvRechargeHint == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root passed in must itself be a ConstraintLayout, or this cast throws
      // ClassCastException.
      return new CustomActivityShoppingBinding((ConstraintLayout) rootView, cvBottom, ivBack,
          llTips, rv, tvGoldBenefit, tvPlatinumBenefit, tvRechargeHint, tvTitle);
    }
    // Example: if cv_bottom is found but iv_back is not, the break leaves id equal to
    // R.id.iv_back, getResourceName returns its full resource name ending in "id/iv_back", and the
    // exception message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
