/*
 * Inflates R.layout.fragment_home, whose root is a NestedScrollView, and resolves thirteen views
 * under it by id: five LinearLayouts and eight TextViews. Both inflate overloads hand the new view
 * to bind. bind checks the ids in field order and either builds the binding with all of them or
 * throws NullPointerException naming the first one missing. The fields are final and set once, so
 * each binding stays tied to the views of the single inflation that created it.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvino.souti.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * A LinearLayout, not a button, but it can still take a click listener, since that is defined on
   * View.
   */
  @NonNull
  public final LinearLayout cardBank;

  @NonNull
  public final LinearLayout cardCamera;

  @NonNull
  public final LinearLayout cardGallery;

  @NonNull
  public final LinearLayout cardOverlay;

  /**
   * A LinearLayout container, so code can add child views to it at runtime; this class only finds
   * it.
   */
  @NonNull
  public final LinearLayout recentList;

  @NonNull
  public final TextView tvBankChange;

  @NonNull
  public final TextView tvBankName;

  @NonNull
  public final TextView tvBankStat;

  @NonNull
  public final TextView tvOverlayState;

  @NonNull
  public final TextView tvOverlayTitle;

  @NonNull
  public final TextView tvRecentCount;

  @NonNull
  public final TextView tvRecentEmpty;

  @NonNull
  public final TextView tvSubtitle;

  /**
   * Private: only bind calls it, after every lookup has returned a non-null view.
   */
  private FragmentHomeBinding(@NonNull NestedScrollView rootView, @NonNull LinearLayout cardBank,
      @NonNull LinearLayout cardCamera, @NonNull LinearLayout cardGallery,
      @NonNull LinearLayout cardOverlay, @NonNull LinearLayout recentList,
      @NonNull TextView tvBankChange, @NonNull TextView tvBankName, @NonNull TextView tvBankStat,
      @NonNull TextView tvOverlayState, @NonNull TextView tvOverlayTitle,
      @NonNull TextView tvRecentCount, @NonNull TextView tvRecentEmpty,
      @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.cardBank = cardBank;
    this.cardCamera = cardCamera;
    this.cardGallery = cardGallery;
    this.cardOverlay = cardOverlay;
    this.recentList = recentList;
    this.tvBankChange = tvBankChange;
    this.tvBankName = tvBankName;
    this.tvBankStat = tvBankStat;
    this.tvOverlayState = tvOverlayState;
    this.tvOverlayTitle = tvOverlayTitle;
    this.tvRecentCount = tvRecentCount;
    this.tvRecentEmpty = tvRecentEmpty;
    this.tvSubtitle = tvSubtitle;
  }

  /**
   * Covariant override of ViewBinding.getRoot, so callers get the NestedScrollView without
   * casting.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and false; with no parent the inflater
    // ignores layout attributes set on the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so that inflate returns the NestedScrollView itself. Passing true would make
    // it return parent, which bind would then try to cast to NestedScrollView.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup assigns id first, so when a break leaves this block, id is the resource id of
    // the view that was not found. When all thirteen are present, the return inside the block runs
    // and nothing after it does.
    missingId: {
      id = R.id.cardBank;
      LinearLayout cardBank = ViewBindings.findChildViewById(rootView, id);
      if (cardBank == null) {
        break missingId;
      }

      id = R.id.cardCamera;
      LinearLayout cardCamera = ViewBindings.findChildViewById(rootView, id);
      if (cardCamera == null) {
        break missingId;
      }

      id = R.id.cardGallery;
      LinearLayout cardGallery = ViewBindings.findChildViewById(rootView, id);
      if (cardGallery == null) {
        break missingId;
      }

      id = R.id.cardOverlay;
      LinearLayout cardOverlay = ViewBindings.findChildViewById(rootView, id);
      if (cardOverlay == null) {
        break missingId;
      }

      id = R.id.recentList;
      LinearLayout recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.tvBankChange;
      TextView tvBankChange = ViewBindings.findChildViewById(rootView, id);
      if (tvBankChange == null) {
        break missingId;
      }

      id = R.id.tvBankName;
      TextView tvBankName = ViewBindings.findChildViewById(rootView, id);
      if (tvBankName == null) {
        break missingId;
      }

      id = R.id.tvBankStat;
      TextView tvBankStat = ViewBindings.findChildViewById(rootView, id);
      if (tvBankStat == null) {
        break missingId;
      }

      id = R.id.tvOverlayState;
      TextView tvOverlayState = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayState == null) {
        break missingId;
      }

      id = R.id.tvOverlayTitle;
      TextView tvOverlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayTitle == null) {
        break missingId;
      }

      id = R.id.tvRecentCount;
      TextView tvRecentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentCount == null) {
        break missingId;
      }

      id = R.id.tvRecentEmpty;
      TextView tvRecentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentEmpty == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // The cast assumes rootView is this layout's NestedScrollView; a view of another root type
      // throws ClassCastException even when every id was found.
      return new FragmentHomeBinding((NestedScrollView) rootView, cardBank, cardCamera, cardGallery,
          cardOverlay, recentList, tvBankChange, tvBankName, tvBankStat, tvOverlayState,
          tvOverlayTitle, tvRecentCount, tvRecentEmpty, tvSubtitle);
    }
    // Reports the first missing id by resource name, for example "com.renvino.souti:id/cardBank",
    // rather than the bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
