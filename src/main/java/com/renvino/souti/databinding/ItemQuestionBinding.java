/*
 * Binds the item_question layout, whose LinearLayout root holds two TextViews, tvQ and tvA.
 * inflate passes the new root to bind, which resolves tvA first and then tvQ. If both are absent,
 * the error therefore names tvA. The binding is built only when both exist.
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

public final class ItemQuestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvA;

  @NonNull
  public final TextView tvQ;

  private ItemQuestionBinding(@NonNull LinearLayout rootView, @NonNull TextView tvA,
      @NonNull TextView tvQ) {
    this.rootView = rootView;
    this.tvA = tvA;
    this.tvQ = tvQ;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemQuestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemQuestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching, when requested, is done by addView
    // on the next lines and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_question, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemQuestionBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.tvA;
      TextView tvA = ViewBindings.findChildViewById(rootView, id);
      if (tvA == null) {
        break missingId;
      }

      id = R.id.tvQ;
      TextView tvQ = ViewBindings.findChildViewById(rootView, id);
      if (tvQ == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout.
      return new ItemQuestionBinding((LinearLayout) rootView, tvA, tvQ);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // An exception here means the layout and this class disagree on the child IDs; no binding is
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
