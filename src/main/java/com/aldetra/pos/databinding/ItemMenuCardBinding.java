/*
 * Binds a menu card layout whose root is a MaterialCardView holding an ImageView and four
 * TextViews for category, description, name and price. inflate builds the card from the layout
 * resource and hands it to bind, which resolves the five children in order and throws on the first
 * one it cannot find. The private constructor is reached only after all five lookups succeed.
 */
package com.aldetra.pos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.aldetra.pos.R;

public final class ItemMenuCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivCardImage;

  @NonNull
  public final TextView tvCardCategory;

  @NonNull
  public final TextView tvCardDesc;

  @NonNull
  public final TextView tvCardName;

  @NonNull
  public final TextView tvCardPrice;

  private ItemMenuCardBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivCardImage,
      @NonNull TextView tvCardCategory, @NonNull TextView tvCardDesc, @NonNull TextView tvCardName,
      @NonNull TextView tvCardPrice) {
    this.rootView = rootView;
    this.ivCardImage = ivCardImage;
    this.tvCardCategory = tvCardCategory;
    this.tvCardDesc = tvCardDesc;
    this.tvCardName = tvCardName;
    this.tvCardPrice = tvCardPrice;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Typed as MaterialCardView rather than LinearLayout, so callers can use card-specific methods
    // on the root without a cast.
    return rootView;
  }

  @NonNull
  public static ItemMenuCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the card stays detached and its root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, lets the inflater create matching layout params; attaching is
    // deferred to addView so the returned binding wraps the root itself, and a null parent with
    // attachToParent true throws there.
    View root = inflater.inflate(R.layout.item_menu_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuCardBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.ivCardImage;
      ImageView ivCardImage = ViewBindings.findChildViewById(rootView, id);
      if (ivCardImage == null) {
        break missingId;
      }

      id = R.id.tvCardCategory;
      TextView tvCardCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCardCategory == null) {
        break missingId;
      }

      id = R.id.tvCardDesc;
      TextView tvCardDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvCardDesc == null) {
        break missingId;
      }

      id = R.id.tvCardName;
      TextView tvCardName = ViewBindings.findChildViewById(rootView, id);
      if (tvCardName == null) {
        break missingId;
      }

      id = R.id.tvCardPrice;
      TextView tvCardPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvCardPrice == null) {
        break missingId;
      }

      // Throws ClassCastException if the bound view's root is not a MaterialCardView.
      return new ItemMenuCardBinding((MaterialCardView) rootView, ivCardImage, tvCardCategory,
          tvCardDesc, tvCardName, tvCardPrice);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
