/*
 * Binds the item_bank layout, a LinearLayout root holding four TextViews, so code can reach
 * btnMore, tvActive, tvCount and tvName without repeated lookups. Both inflate overloads pass the
 * inflated root to bind. bind checks the children in declaration order and builds the binding only
 * when all four are present; otherwise it throws, naming the first absent ID.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvino.souti.R;

public final class ItemBankBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnMore;

  @NonNull
  public final TextView tvActive;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvName;

  private ItemBankBinding(@NonNull LinearLayout rootView, @NonNull TextView btnMore,
      @NonNull TextView tvActive, @NonNull TextView tvCount, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnMore = btnMore;
    this.tvActive = tvActive;
    this.tvCount = tvCount;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBankBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only to supply layout params, and the view is attached below by
    // addView; attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.item_bank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBankBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnMore;
      // btnMore is held as a plain TextView; the view under that ID must be a TextView or a
      // subclass of it, or the assignment fails with ClassCastException.
      TextView btnMore = ViewBindings.findChildViewById(rootView, id);
      if (btnMore == null) {
        break missingId;
      }

      id = R.id.tvActive;
      TextView tvActive = ViewBindings.findChildViewById(rootView, id);
      if (tvActive == null) {
        break missingId;
      }

      id = R.id.tvCount;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout for this cast to succeed.
      return new ItemBankBinding((LinearLayout) rootView, btnMore, tvActive, tvCount, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached through any break above, naming the first child that was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
