/*
 * Binds a compact cart row layout whose LinearLayout root holds three TextViews for an item's
 * name, price and quantity. Both inflate overloads end in bind, which looks up the three children
 * and only then calls the private constructor, so each field of a returned binding is a non-null
 * view from the same row.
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

public final class ItemCustomerCartRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCustomerItemName;

  @NonNull
  public final TextView tvCustomerItemPrice;

  @NonNull
  public final TextView tvCustomerItemQty;

  private ItemCustomerCartRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvCustomerItemName, @NonNull TextView tvCustomerItemPrice,
      @NonNull TextView tvCustomerItemQty) {
    this.rootView = rootView;
    this.tvCustomerItemName = tvCustomerItemName;
    this.tvCustomerItemPrice = tvCustomerItemPrice;
    this.tvCustomerItemQty = tvCustomerItemQty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCustomerCartRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, leaving the row detached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCustomerCartRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attachToParent is true, then adds the root by
    // hand; parent must be non-null in that case.
    View root = inflater.inflate(R.layout.item_customer_cart_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCustomerCartRowBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.tvCustomerItemName;
      TextView tvCustomerItemName = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerItemName == null) {
        break missingId;
      }

      id = R.id.tvCustomerItemPrice;
      TextView tvCustomerItemPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerItemPrice == null) {
        break missingId;
      }

      id = R.id.tvCustomerItemQty;
      TextView tvCustomerItemQty = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerItemQty == null) {
        break missingId;
      }

      // The cast assumes the root of the bound view is a LinearLayout; any other root type throws
      // ClassCastException here, after all three lookups have already passed.
      return new ItemCustomerCartRowBinding((LinearLayout) rootView, tvCustomerItemName,
          tvCustomerItemPrice, tvCustomerItemQty);
    }
    // The name comes from the ID of the first missing child, e.g.
    // "com.aldetra.pos:id/tvCustomerItemQty".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
