/*
 * Binds the view_result_card layout to typed references: eleven children found by ID, plus
 * cardRoot, which is the root LinearLayout itself rather than a child. Both inflate paths end in
 * bind. bind resolves the children in declaration order and stops at the first one absent,
 * throwing with its name; otherwise it builds the binding through the private constructor. Because
 * cardRoot and getRoot() return the same object, code may use either one to act on the whole card.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvino.souti.R;

public final class ViewResultCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Held as a TextView, unlike the three Button fields; the view under its ID need only be a
   * TextView or a subclass of it.
   */
  @NonNull
  public final TextView btnClose;

  @NonNull
  public final Button btnCopy;

  @NonNull
  public final Button btnNext;

  @NonNull
  public final Button btnRetry;

  /**
   * Same object as rootView: bind takes it from the root instead of searching, so it can never be
   * the missing view.
   */
  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final LinearLayout dragBar;

  @NonNull
  public final ScrollView svAnalysis;

  @NonNull
  public final TextView tvAnalysis;

  @NonNull
  public final TextView tvAnswer;

  @NonNull
  public final TextView tvBank;

  @NonNull
  public final TextView tvQuestion;

  @NonNull
  public final TextView tvStatus;

  private ViewResultCardBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClose,
      @NonNull Button btnCopy, @NonNull Button btnNext, @NonNull Button btnRetry,
      @NonNull LinearLayout cardRoot, @NonNull LinearLayout dragBar, @NonNull ScrollView svAnalysis,
      @NonNull TextView tvAnalysis, @NonNull TextView tvAnswer, @NonNull TextView tvBank,
      @NonNull TextView tvQuestion, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnCopy = btnCopy;
    this.btnNext = btnNext;
    this.btnRetry = btnRetry;
    this.cardRoot = cardRoot;
    this.dragBar = dragBar;
    this.svAnalysis = svAnalysis;
    this.tvAnalysis = tvAnalysis;
    this.tvAnswer = tvAnswer;
    this.tvBank = tvBank;
    this.tvQuestion = tvQuestion;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewResultCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewResultCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and then calling addView keeps the returned root as the card itself;
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_result_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewResultCardBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnClose;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      Button btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnNext;
      Button btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      // No lookup here, because findChildViewById searches only below rootView and would never
      // find the root's own view. A root that is not a LinearLayout fails here with
      // ClassCastException before the remaining checks run.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.dragBar;
      LinearLayout dragBar = ViewBindings.findChildViewById(rootView, id);
      if (dragBar == null) {
        break missingId;
      }

      id = R.id.svAnalysis;
      ScrollView svAnalysis = ViewBindings.findChildViewById(rootView, id);
      if (svAnalysis == null) {
        break missingId;
      }

      id = R.id.tvAnalysis;
      TextView tvAnalysis = ViewBindings.findChildViewById(rootView, id);
      if (tvAnalysis == null) {
        break missingId;
      }

      id = R.id.tvAnswer;
      TextView tvAnswer = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswer == null) {
        break missingId;
      }

      id = R.id.tvBank;
      TextView tvBank = ViewBindings.findChildViewById(rootView, id);
      if (tvBank == null) {
        break missingId;
      }

      id = R.id.tvQuestion;
      TextView tvQuestion = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestion == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // rootView is cast again for the private root field; both casts act on the same view, so
      // root and cardRoot are identical.
      return new ViewResultCardBinding((LinearLayout) rootView, btnClose, btnCopy, btnNext,
          btnRetry, cardRoot, dragBar, svAnalysis, tvAnalysis, tvAnswer, tvBank, tvQuestion,
          tvStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Like the other bindings, this throws instead of returning a partial card, so every public
    // field of a returned binding is non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
