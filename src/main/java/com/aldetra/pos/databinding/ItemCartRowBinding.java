/*
 * Binds one cart row layout to typed fields: its root LinearLayout and eight TextView children,
 * three of which carry button-style names but are plain TextViews. Both inflate overloads create
 * the row from the layout resource and delegate to bind, which can also be used alone on a row
 * view that already exists. Construction happens only in bind, after all eight lookups succeed, so
 * a built binding never holds a null view.
 */
package com.aldetra.pos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldetra.pos.R;

public final class ItemCartRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnMinusQty;

  @NonNull
  public final TextView btnPlusQty;

  @NonNull
  public final TextView btnRemoveItem;

  @NonNull
  public final TextView tvCartItemName;

  @NonNull
  public final TextView tvCartItemQty;

  @NonNull
  public final TextView tvCartItemStatus;

  @NonNull
  public final TextView tvCartItemUnitPrice;

  @NonNull
  public final TextView tvCartLineTotal;

  private ItemCartRowBinding(@NonNull LinearLayout rootView, @NonNull TextView btnMinusQty,
      @NonNull TextView btnPlusQty, @NonNull TextView btnRemoveItem,
      @NonNull TextView tvCartItemName, @NonNull TextView tvCartItemQty,
      @NonNull TextView tvCartItemStatus, @NonNull TextView tvCartItemUnitPrice,
      @NonNull TextView tvCartLineTotal) {
    this.rootView = rootView;
    this.btnMinusQty = btnMinusQty;
    this.btnPlusQty = btnPlusQty;
    this.btnRemoveItem = btnRemoveItem;
    this.tvCartItemName = tvCartItemName;
    this.tvCartItemQty = tvCartItemQty;
    this.tvCartItemStatus = tvCartItemStatus;
    this.tvCartItemUnitPrice = tvCartItemUnitPrice;
    this.tvCartLineTotal = tvCartLineTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind received, typed as the concrete class rather than
    // View.
    return rootView;
  }

  @NonNull
  public static ItemCartRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): with no parent, the root is not attached and gets no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCartRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced to false here and honoured by hand with addView, so the view is
    // fully inflated before it joins the parent; passing true with a null parent fails at addView
    // with a NullPointerException.
    View root = inflater.inflate(R.layout.item_cart_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCartRowBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Lookups run in field order; if, say, both btnPlusQty and tvCartLineTotal are missing, only
      // btnPlusQty is reported because the break fires at the first null.
      id = R.id.btnMinusQty;
      TextView btnMinusQty = ViewBindings.findChildViewById(rootView, id);
      if (btnMinusQty == null) {
        break missingId;
      }

      id = R.id.btnPlusQty;
      TextView btnPlusQty = ViewBindings.findChildViewById(rootView, id);
      if (btnPlusQty == null) {
        break missingId;
      }

      id = R.id.btnRemoveItem;
      TextView btnRemoveItem = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveItem == null) {
        break missingId;
      }

      id = R.id.tvCartItemName;
      TextView tvCartItemName = ViewBindings.findChildViewById(rootView, id);
      if (tvCartItemName == null) {
        break missingId;
      }

      id = R.id.tvCartItemQty;
      TextView tvCartItemQty = ViewBindings.findChildViewById(rootView, id);
      if (tvCartItemQty == null) {
        break missingId;
      }

      id = R.id.tvCartItemStatus;
      TextView tvCartItemStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCartItemStatus == null) {
        break missingId;
      }

      id = R.id.tvCartItemUnitPrice;
      TextView tvCartItemUnitPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvCartItemUnitPrice == null) {
        break missingId;
      }

      id = R.id.tvCartLineTotal;
      TextView tvCartLineTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvCartLineTotal == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned non-null; the root cast throws
      // ClassCastException if the bound view's root is not a LinearLayout.
      return new ItemCartRowBinding((LinearLayout) rootView, btnMinusQty, btnPlusQty,
          btnRemoveItem, tvCartItemName, tvCartItemQty, tvCartItemStatus, tvCartItemUnitPrice,
          tvCartLineTotal);
    }
    // Yields a full name such as "com.aldetra.pos:id/tvCartLineTotal" when the last lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
