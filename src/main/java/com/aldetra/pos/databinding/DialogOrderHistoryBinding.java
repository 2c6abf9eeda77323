/*
 * Binds the order-history dialog layout to typed fields for its root LinearLayout, three buttons,
 * a RecyclerView and two text views. Callers either inflate the layout through one of the inflate
 * overloads or pass an already inflated view to bind; both paths end in bind, which resolves every
 * child once and fails fast if any is absent. Fields are final and set only in the constructor, so
 * a caller can hold the binding and read the views without repeating lookups.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldetra.pos.R;

public final class DialogOrderHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnClearHistory;

  @NonNull
  public final Button btnCloseHistory;

  @NonNull
  public final Button btnSyncCloud;

  @NonNull
  public final RecyclerView rvOrderHistory;

  @NonNull
  public final TextView tvEmptyHistory;

  @NonNull
  public final TextView tvHistorySummary;

  /**
   * Private so that bind is the only way to build an instance, which means every field was found
   * non-null before the object exists.
   */
  private DialogOrderHistoryBinding(@NonNull LinearLayout rootView, @NonNull Button btnClearHistory,
      @NonNull Button btnCloseHistory, @NonNull Button btnSyncCloud,
      @NonNull RecyclerView rvOrderHistory, @NonNull TextView tvEmptyHistory,
      @NonNull TextView tvHistorySummary) {
    this.rootView = rootView;
    this.btnClearHistory = btnClearHistory;
    this.btnCloseHistory = btnCloseHistory;
    this.btnSyncCloud = btnSyncCloud;
    this.rvOrderHistory = rvOrderHistory;
    this.tvEmptyHistory = tvEmptyHistory;
    this.tvHistorySummary = tvHistorySummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOrderHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is left
    // detached; the caller must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOrderHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even though the inflater never attaches, which lets it build layout
    // params for the root from that parent; attaching is done by hand below. When attachToParent
    // is true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_order_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOrderHistoryBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnClearHistory;
      Button btnClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.btnCloseHistory;
      Button btnCloseHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseHistory == null) {
        break missingId;
      }

      id = R.id.btnSyncCloud;
      Button btnSyncCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncCloud == null) {
        break missingId;
      }

      id = R.id.rvOrderHistory;
      RecyclerView rvOrderHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvOrderHistory == null) {
        break missingId;
      }

      id = R.id.tvEmptyHistory;
      TextView tvEmptyHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyHistory == null) {
        break missingId;
      }

      id = R.id.tvHistorySummary;
      TextView tvHistorySummary = ViewBindings.findChildViewById(rootView, id);
      if (tvHistorySummary == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind has a root that is not a
      // LinearLayout, for example a view from a different layout.
      return new DialogOrderHistoryBinding((LinearLayout) rootView, btnClearHistory,
          btnCloseHistory, btnSyncCloud, rvOrderHistory, tvEmptyHistory, tvHistorySummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
