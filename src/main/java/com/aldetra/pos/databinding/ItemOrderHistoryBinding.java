/*
 * Binds one order-history row layout: a LinearLayout root with a Button and five TextViews for
 * order number, print and sync badges, table and date, and total. Creation goes through inflate or
 * bind, and bind is the only caller of the private constructor, so it checks all six children
 * before any binding exists. If a child is missing, the labeled block is exited early and the ID
 * last stored in id names the missing view in the exception.
 */
package com.aldetra.pos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldetra.pos.R;

public final class ItemOrderHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnReprint;

  @NonNull
  public final TextView tvHistoryOrderNumber;

  @NonNull
  public final TextView tvHistoryPrintBadge;

  @NonNull
  public final TextView tvHistorySyncBadge;

  @NonNull
  public final TextView tvHistoryTableDate;

  @NonNull
  public final TextView tvHistoryTotal;

  /**
   * Only stores references; it makes no checks of its own and relies on bind having found every
   * view.
   */
  private ItemOrderHistoryBinding(@NonNull LinearLayout rootView, @NonNull Button btnReprint,
      @NonNull TextView tvHistoryOrderNumber, @NonNull TextView tvHistoryPrintBadge,
      @NonNull TextView tvHistorySyncBadge, @NonNull TextView tvHistoryTableDate,
      @NonNull TextView tvHistoryTotal) {
    this.rootView = rootView;
    this.btnReprint = btnReprint;
    this.tvHistoryOrderNumber = tvHistoryOrderNumber;
    this.tvHistoryPrintBadge = tvHistoryPrintBadge;
    this.tvHistorySyncBadge = tvHistorySyncBadge;
    this.tvHistoryTableDate = tvHistoryTableDate;
    this.tvHistoryTotal = tvHistoryTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached row with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and, when attachToParent is true, adds the root by
    // hand so bind receives the row's own root; a null parent with attachToParent true throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_order_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderHistoryBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      // id is overwritten before every lookup, so after a break it holds exactly the ID that
      // returned null; for example, if tvHistorySyncBadge is absent, the first three lookups
      // succeed and that ID is reported.
      id = R.id.btnReprint;
      Button btnReprint = ViewBindings.findChildViewById(rootView, id);
      if (btnReprint == null) {
        break missingId;
      }

      id = R.id.tvHistoryOrderNumber;
      TextView tvHistoryOrderNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryOrderNumber == null) {
        break missingId;
      }

      id = R.id.tvHistoryPrintBadge;
      TextView tvHistoryPrintBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryPrintBadge == null) {
        break missingId;
      }

      id = R.id.tvHistorySyncBadge;
      TextView tvHistorySyncBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvHistorySyncBadge == null) {
        break missingId;
      }

      id = R.id.tvHistoryTableDate;
      TextView tvHistoryTableDate = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTableDate == null) {
        break missingId;
      }

      id = R.id.tvHistoryTotal;
      TextView tvHistoryTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTotal == null) {
        break missingId;
      }

      return new ItemOrderHistoryBinding((LinearLayout) rootView, btnReprint, tvHistoryOrderNumber,
          tvHistoryPrintBadge, tvHistorySyncBadge, tvHistoryTableDate, tvHistoryTotal);
    }
    // getResourceName returns the package-qualified name, e.g.
    // "com.aldetra.pos:id/tvHistoryTotal".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
