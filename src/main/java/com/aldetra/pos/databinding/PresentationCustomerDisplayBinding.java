/*
 * Holds direct references to the views of the customer display layout, so callers can reach them
 * without repeated lookups. The inflate methods build the view tree from the layout resource,
 * attach it to the parent if asked, and then pass the root to bind. bind looks up each required
 * child by id and builds the holder. If a child is missing, bind throws a NullPointerException
 * that names that id. The four layout*Mode containers and their child views are public final
 * fields, and showing or hiding them is left to callers.
 */
package com.aldetra.pos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldetra.pos.R;

public final class PresentationCustomerDisplayBinding implements ViewBinding {
  /**
   * Top view of the layout; bind casts whatever root it is given to LinearLayout, so a root of
   * another type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCustomerBanner;

  @NonNull
  public final ImageView ivPaymentQr;

  @NonNull
  public final LinearLayout layoutCartMode;

  @NonNull
  public final LinearLayout layoutIdleMode;

  @NonNull
  public final LinearLayout layoutPaymentQrMode;

  @NonNull
  public final LinearLayout layoutSuccessMode;

  @NonNull
  public final RecyclerView rvCustomerCart;

  @NonNull
  public final TextView tvCustomerItemCount;

  @NonNull
  public final TextView tvCustomerTotalAmount;

  @NonNull
  public final TextView tvIdleStoreDesc;

  @NonNull
  public final TextView tvPaymentQrAmount;

  @NonNull
  public final TextView tvPaymentQrPromptPayId;

  @NonNull
  public final TextView tvStoreNameHeader;

  @NonNull
  public final TextView tvSuccessOrderRef;

  @NonNull
  public final TextView tvWelcomeMessage;

  private PresentationCustomerDisplayBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivCustomerBanner, @NonNull ImageView ivPaymentQr,
      @NonNull LinearLayout layoutCartMode, @NonNull LinearLayout layoutIdleMode,
      @NonNull LinearLayout layoutPaymentQrMode, @NonNull LinearLayout layoutSuccessMode,
      @NonNull RecyclerView rvCustomerCart, @NonNull TextView tvCustomerItemCount,
      @NonNull TextView tvCustomerTotalAmount, @NonNull TextView tvIdleStoreDesc,
      @NonNull TextView tvPaymentQrAmount, @NonNull TextView tvPaymentQrPromptPayId,
      @NonNull TextView tvStoreNameHeader, @NonNull TextView tvSuccessOrderRef,
      @NonNull TextView tvWelcomeMessage) {
    this.rootView = rootView;
    this.ivCustomerBanner = ivCustomerBanner;
    this.ivPaymentQr = ivPaymentQr;
    this.layoutCartMode = layoutCartMode;
    this.layoutIdleMode = layoutIdleMode;
    this.layoutPaymentQrMode = layoutPaymentQrMode;
    this.layoutSuccessMode = layoutSuccessMode;
    this.rvCustomerCart = rvCustomerCart;
    this.tvCustomerItemCount = tvCustomerItemCount;
    this.tvCustomerTotalAmount = tvCustomerTotalAmount;
    this.tvIdleStoreDesc = tvIdleStoreDesc;
    this.tvPaymentQrAmount = tvPaymentQrAmount;
    this.tvPaymentQrPromptPayId = tvPaymentQrPromptPayId;
    this.tvStoreNameHeader = tvStoreNameHeader;
    this.tvSuccessOrderRef = tvSuccessOrderRef;
    this.tvWelcomeMessage = tvWelcomeMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach, so the caller must add getRoot() to a hierarchy
   * itself.
   */
  @NonNull
  public static PresentationCustomerDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresentationCustomerDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because an attaching inflate would return the
    // parent instead of the layout root that bind needs; attaching is done by hand just below.
    View root = inflater.inflate(R.layout.presentation_customer_display, parent, false);
    // Passing true with a null parent makes addView throw a NullPointerException even though
    // parent is marked @Nullable.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of this layout, a LinearLayout; passing any other view either fails
   * the lookups or fails the cast.
   */
  @NonNull
  public static PresentationCustomerDisplayBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first one missing is reported by its id.
    int id;
    // break missingId leaves the block before the return and lands on the throw below; id still
    // holds the id of the view that was not found, and later lookups are skipped.
    missingId: {
      // id is set before each lookup, so on a miss it already names the view that failed; for
      // example, if only tvPaymentQrAmount is absent, the message names R.id.tvPaymentQrAmount.
      id = R.id.ivCustomerBanner;
      ImageView ivCustomerBanner = ViewBindings.findChildViewById(rootView, id);
      if (ivCustomerBanner == null) {
        break missingId;
      }

      id = R.id.ivPaymentQr;
      ImageView ivPaymentQr = ViewBindings.findChildViewById(rootView, id);
      if (ivPaymentQr == null) {
        break missingId;
      }

      id = R.id.layoutCartMode;
      LinearLayout layoutCartMode = ViewBindings.findChildViewById(rootView, id);
      if (layoutCartMode == null) {
        break missingId;
      }

      id = R.id.layoutIdleMode;
      LinearLayout layoutIdleMode = ViewBindings.findChildViewById(rootView, id);
      if (layoutIdleMode == null) {
        break missingId;
      }

      id = R.id.layoutPaymentQrMode;
      LinearLayout layoutPaymentQrMode = ViewBindings.findChildViewById(rootView, id);
      if (layoutPaymentQrMode == null) {
        break missingId;
      }

      id = R.id.layoutSuccessMode;
      LinearLayout layoutSuccessMode = ViewBindings.findChildViewById(rootView, id);
      if (layoutSuccessMode == null) {
        break missingId;
      }

      id = R.id.rvCustomerCart;
      RecyclerView rvCustomerCart = ViewBindings.findChildViewById(rootView, id);
      if (rvCustomerCart == null) {
        break missingId;
      }

      id = R.id.tvCustomerItemCount;
      TextView tvCustomerItemCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerItemCount == null) {
        break missingId;
      }

      id = R.id.tvCustomerTotalAmount;
      TextView tvCustomerTotalAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerTotalAmount == null) {
        break missingId;
      }

      id = R.id.tvIdleStoreDesc;
      TextView tvIdleStoreDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvIdleStoreDesc == null) {
        break missingId;
      }

      id = R.id.tvPaymentQrAmount;
      TextView tvPaymentQrAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentQrAmount == null) {
        break missingId;
      }

      id = R.id.tvPaymentQrPromptPayId;
      TextView tvPaymentQrPromptPayId = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentQrPromptPayId == null) {
        break missingId;
      }

      id = R.id.tvStoreNameHeader;
      TextView tvStoreNameHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvStoreNameHeader == null) {
        break missingId;
      }

      id = R.id.tvSuccessOrderRef;
      TextView tvSuccessOrderRef = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessOrderRef == null) {
        break missingId;
      }

      id = R.id.tvWelcomeMessage;
      TextView tvWelcomeMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcomeMessage == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded.
      return new PresentationCustomerDisplayBinding((LinearLayout) rootView, ivCustomerBanner,
          ivPaymentQr, layoutCartMode, layoutIdleMode, layoutPaymentQrMode, layoutSuccessMode,
          rvCustomerCart, tvCustomerItemCount, tvCustomerTotalAmount, tvIdleStoreDesc,
          tvPaymentQrAmount, tvPaymentQrPromptPayId, tvStoreNameHeader, tvSuccessOrderRef,
          tvWelcomeMessage);
    }
    // getResourceName turns the numeric id into its readable resource name for the message; an id
    // unknown to the resources would instead raise Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
