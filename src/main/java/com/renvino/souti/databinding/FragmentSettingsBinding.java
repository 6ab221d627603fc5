/*
 * Binds the settings layout, whose root is a NestedScrollView, to typed references for its three
 * row LinearLayouts, three SeekBars, four MaterialSwitch views and seven TextViews. Both inflate
 * overloads hand the inflated root to bind, and code that already holds an inflated view can call
 * bind directly. bind resolves every child and only then calls the private constructor, so a
 * binding exists only when all seventeen views were found. The fields are final, so a binding
 * stays tied to the one view tree it was built from.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvino.souti.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, whose return type is narrowed to NestedScrollView so callers
   * need no cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public field is set once by the constructor from a lookup that bind has already
   * null-checked, so it stays non-null for the life of the binding.
   */
  @NonNull
  public final LinearLayout rowOnline;

  @NonNull
  public final LinearLayout rowOverlayToggle;

  @NonNull
  public final LinearLayout rowUpdate;

  @NonNull
  public final SeekBar sbAlpha;

  @NonNull
  public final SeekBar sbAutoHide;

  @NonNull
  public final SeekBar sbThreshold;

  @NonNull
  public final MaterialSwitch swAutoCopy;

  @NonNull
  public final MaterialSwitch swAutoUpdate;

  @NonNull
  public final MaterialSwitch swSecure;

  @NonNull
  public final MaterialSwitch swStealth;

  @NonNull
  public final TextView tvAlphaLabel;

  @NonNull
  public final TextView tvAutoHideLabel;

  @NonNull
  public final TextView tvOnlineState;

  @NonNull
  public final TextView tvOverlayToggleState;

  @NonNull
  public final TextView tvThresholdLabel;

  @NonNull
  public final TextView tvUpdateState;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private so that bind is the only way to build an instance and none of its checks can be
   * skipped.
   */
  private FragmentSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout rowOnline, @NonNull LinearLayout rowOverlayToggle,
      @NonNull LinearLayout rowUpdate, @NonNull SeekBar sbAlpha, @NonNull SeekBar sbAutoHide,
      @NonNull SeekBar sbThreshold, @NonNull MaterialSwitch swAutoCopy,
      @NonNull MaterialSwitch swAutoUpdate, @NonNull MaterialSwitch swSecure,
      @NonNull MaterialSwitch swStealth, @NonNull TextView tvAlphaLabel,
      @NonNull TextView tvAutoHideLabel, @NonNull TextView tvOnlineState,
      @NonNull TextView tvOverlayToggleState, @NonNull TextView tvThresholdLabel,
      @NonNull TextView tvUpdateState, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.rowOnline = rowOnline;
    this.rowOverlayToggle = rowOverlayToggle;
    this.rowUpdate = rowUpdate;
    this.sbAlpha = sbAlpha;
    this.sbAutoHide = sbAutoHide;
    this.sbThreshold = sbThreshold;
    this.swAutoCopy = swAutoCopy;
    this.swAutoUpdate = swAutoUpdate;
    this.swSecure = swSecure;
    this.swStealth = swStealth;
    this.tvAlphaLabel = tvAlphaLabel;
    this.tvAutoHideLabel = tvAutoHideLabel;
    this.tvOnlineState = tvOnlineState;
    this.tvOverlayToggleState = tvOverlayToggleState;
    this.tvThresholdLabel = tvThresholdLabel;
    this.tvUpdateState = tvUpdateState;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to resolve the root's layout params against, and the
   * view is returned detached; the caller must add it to a hierarchy itself.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, even when attachToParent is true. The parent is passed only so the
    // inflater can build layout params for it; attaching with true would make the inflater return
    // the parent instead of the new root that bind needs.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Calling with attachToParent true and a null parent fails at addView with a
    // NullPointerException, so that combination needs a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a view inflated elsewhere, as long as its tree holds the expected children;
   * rootView itself must be a NestedScrollView or the cast at the return throws
   * ClassCastException.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    // Any break skips the return and lands on the throw below, with id still holding the ID being
    // sought. For example, if rowOnline and rowOverlayToggle are found but rowUpdate is not, id is
    // R.id.rowUpdate when the message is built.
    missingId: {
      id = R.id.rowOnline;
      LinearLayout rowOnline = ViewBindings.findChildViewById(rootView, id);
      if (rowOnline == null) {
        break missingId;
      }

      id = R.id.rowOverlayToggle;
      LinearLayout rowOverlayToggle = ViewBindings.findChildViewById(rootView, id);
      if (rowOverlayToggle == null) {
        break missingId;
      }

      id = R.id.rowUpdate;
      LinearLayout rowUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowUpdate == null) {
        break missingId;
      }

      id = R.id.sbAlpha;
      SeekBar sbAlpha = ViewBindings.findChildViewById(rootView, id);
      if (sbAlpha == null) {
        break missingId;
      }

      id = R.id.sbAutoHide;
      SeekBar sbAutoHide = ViewBindings.findChildViewById(rootView, id);
      if (sbAutoHide == null) {
        break missingId;
      }

      id = R.id.sbThreshold;
      SeekBar sbThreshold = ViewBindings.findChildViewById(rootView, id);
      if (sbThreshold == null) {
        break missingId;
      }

      id = R.id.swAutoCopy;
      MaterialSwitch swAutoCopy = ViewBindings.findChildViewById(rootView, id);
      if (swAutoCopy == null) {
        break missingId;
      }

      id = R.id.swAutoUpdate;
      MaterialSwitch swAutoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (swAutoUpdate == null) {
        break missingId;
      }

      id = R.id.swSecure;
      MaterialSwitch swSecure = ViewBindings.findChildViewById(rootView, id);
      if (swSecure == null) {
        break missingId;
      }

      id = R.id.swStealth;
      MaterialSwitch swStealth = ViewBindings.findChildViewById(rootView, id);
      if (swStealth == null) {
        break missingId;
      }

      id = R.id.tvAlphaLabel;
      TextView tvAlphaLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAlphaLabel == null) {
        break missingId;
      }

      id = R.id.tvAutoHideLabel;
      TextView tvAutoHideLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoHideLabel == null) {
        break missingId;
      }

      id = R.id.tvOnlineState;
      TextView tvOnlineState = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineState == null) {
        break missingId;
      }

      id = R.id.tvOverlayToggleState;
      TextView tvOverlayToggleState = ViewBindings.findChildViewById(rootView, id);
      if (tvOverlayToggleState == null) {
        break missingId;
      }

      id = R.id.tvThresholdLabel;
      TextView tvThresholdLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvThresholdLabel == null) {
        break missingId;
      }

      id = R.id.tvUpdateState;
      TextView tvUpdateState = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateState == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only after all seventeen lookups succeeded.
      return new FragmentSettingsBinding((NestedScrollView) rootView, rowOnline, rowOverlayToggle,
          rowUpdate, sbAlpha, sbAutoHide, sbThreshold, swAutoCopy, swAutoUpdate, swSecure,
          swStealth, tvAlphaLabel, tvAutoHideLabel, tvOnlineState, tvOverlayToggleState,
          tvThresholdLabel, tvUpdateState, tvVersion);
    }
    // getResourceName gives the qualified form, for example "com.renvino.souti:id/rowOnline", so the
    // message names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception rather than returning null means callers of bind and inflate never
    // receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
