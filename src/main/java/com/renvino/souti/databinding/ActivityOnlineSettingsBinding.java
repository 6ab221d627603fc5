/*
 * Inflates the layout R.layout.activity_online_settings and resolves twenty of its views by id
 * into public final fields, so callers need no findViewById calls of their own. Both inflate
 * overloads pass the new view to bind. bind looks the ids up one at a time in field order and
 * builds an instance only once every lookup succeeds. If any id is absent, bind throws
 * NullPointerException naming that view, so a layout without one of these views fails at bind time
 * rather than later on a null field.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvino.souti.R;

/**
 * The constructor is private, so instances come only from bind, and every instance holds all
 * twenty views.
 */
public final class ActivityOnlineSettingsBinding implements ViewBinding {
  /**
   * The layout root; it is kept private and exposed through getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView, not Button. bind assigns the lookup result to a TextView local, so the view
   * in the layout must be a TextView or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final LinearLayout chipBox;

  @NonNull
  public final EditText etBase;

  @NonNull
  public final EditText etKey;

  @NonNull
  public final EditText etModel;

  @NonNull
  public final SeekBar sbTimeout;

  @NonNull
  public final MaterialSwitch swCache;

  @NonNull
  public final MaterialSwitch swFallback;

  @NonNull
  public final MaterialSwitch swOnline;

  @NonNull
  public final MaterialSwitch swWebSearch;

  @NonNull
  public final TextView tvClearCache;

  @NonNull
  public final TextView tvKeyHelp;

  @NonNull
  public final TextView tvOnlineHint;

  @NonNull
  public final TextView tvOnlineState;

  @NonNull
  public final TextView tvProviderNote;

  @NonNull
  public final TextView tvTestResult;

  @NonNull
  public final TextView tvTimeout;

  @NonNull
  public final TextView tvToggleKey;

  private ActivityOnlineSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView btnSave, @NonNull Button btnTest, @NonNull LinearLayout chipBox,
      @NonNull EditText etBase, @NonNull EditText etKey, @NonNull EditText etModel,
      @NonNull SeekBar sbTimeout, @NonNull MaterialSwitch swCache,
      @NonNull MaterialSwitch swFallback, @NonNull MaterialSwitch swOnline,
      @NonNull MaterialSwitch swWebSearch, @NonNull TextView tvClearCache,
      @NonNull TextView tvKeyHelp, @NonNull TextView tvOnlineHint, @NonNull TextView tvOnlineState,
      @NonNull TextView tvProviderNote, @NonNull TextView tvTestResult,
      @NonNull TextView tvTimeout, @NonNull TextView tvToggleKey) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.chipBox = chipBox;
    this.etBase = etBase;
    this.etKey = etKey;
    this.etModel = etModel;
    this.sbTimeout = sbTimeout;
    this.swCache = swCache;
    this.swFallback = swFallback;
    this.swOnline = swOnline;
    this.swWebSearch = swWebSearch;
    this.tvClearCache = tvClearCache;
    this.tvKeyHelp = tvKeyHelp;
    this.tvOnlineHint = tvOnlineHint;
    this.tvOnlineState = tvOnlineState;
    this.tvProviderNote = tvProviderNote;
    this.tvTestResult = tvTestResult;
    this.tvTimeout = tvTimeout;
    this.tvToggleKey = tvToggleKey;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout and returns the same view that was
   * handed to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. With a null parent the inflater ignores layout
   * attributes set on the root, and the caller must place the root itself, for example through
   * setContentView.
   */
  @NonNull
  public static ActivityOnlineSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, or the addView call below throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityOnlineSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attaching, so parent only supplies layout params and inflate
    // returns the layout's own root rather than parent. That is the view bind needs to search and
    // cast.
    View root = inflater.inflate(R.layout.activity_online_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of this layout: it is cast to LinearLayout after the lookups, so a
   * root of another type throws ClassCastException.
   */
  @NonNull
  public static ActivityOnlineSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A labelled block: any failed lookup breaks past the return to the throw below, while a full
    // pass returns from inside the block.
    missingId: {
      // id is set before each lookup so that after a break it still holds the failing id. For
      // example, with btnBack present and btnSave missing, id equals R.id.btnSave.
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.chipBox;
      LinearLayout chipBox = ViewBindings.findChildViewById(rootView, id);
      if (chipBox == null) {
        break missingId;
      }

      id = R.id.etBase;
      EditText etBase = ViewBindings.findChildViewById(rootView, id);
      if (etBase == null) {
        break missingId;
      }

      id = R.id.etKey;
      EditText etKey = ViewBindings.findChildViewById(rootView, id);
      if (etKey == null) {
        break missingId;
      }

      id = R.id.etModel;
      EditText etModel = ViewBindings.findChildViewById(rootView, id);
      if (etModel == null) {
        break missingId;
      }

      id = R.id.sbTimeout;
      SeekBar sbTimeout = ViewBindings.findChildViewById(rootView, id);
      if (sbTimeout == null) {
        break missingId;
      }

      id = R.id.swCache;
      MaterialSwitch swCache = ViewBindings.findChildViewById(rootView, id);
      if (swCache == null) {
        break missingId;
      }

      id = R.id.swFallback;
      MaterialSwitch swFallback = ViewBindings.findChildViewById(rootView, id);
      if (swFallback == null) {
        break missingId;
      }

      id = R.id.swOnline;
      MaterialSwitch swOnline = ViewBindings.findChildViewById(rootView, id);
      if (swOnline == null) {
        break missingId;
      }

      id = R.id.swWebSearch;
      MaterialSwitch swWebSearch = ViewBindings.findChildViewById(rootView, id);
      if (swWebSearch == null) {
        break missingId;
      }

      id = R.id.tvClearCache;
      TextView tvClearCache = ViewBindings.findChildViewById(rootView, id);
      if (tvClearCache == null) {
        break missingId;
      }

      id = R.id.tvKeyHelp;
      TextView tvKeyHelp = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyHelp == null) {
        break missingId;
      }

      id = R.id.tvOnlineHint;
      TextView tvOnlineHint = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineHint == null) {
        break missingId;
      }

      id = R.id.tvOnlineState;
      TextView tvOnlineState = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineState == null) {
        break missingId;
      }

      id = R.id.tvProviderNote;
      TextView tvProviderNote = ViewBindings.findChildViewById(rootView, id);
      if (tvProviderNote == null) {
        break missingId;
      }

      id = R.id.tvTestResult;
      TextView tvTestResult = ViewBindings.findChildViewById(rootView, id);
      if (tvTestResult == null) {
        break missingId;
      }

      id = R.id.tvTimeout;
      TextView tvTimeout = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeout == null) {
        break missingId;
      }

      id = R.id.tvToggleKey;
      TextView tvToggleKey = ViewBindings.findChildViewById(rootView, id);
      if (tvToggleKey == null) {
        break missingId;
      }

      // Reached only when all twenty lookups found a view; the arguments must follow the
      // constructor's parameter order.
      return new ActivityOnlineSettingsBinding((LinearLayout) rootView, btnBack, btnSave, btnTest,
          chipBox, etBase, etKey, etModel, sbTimeout, swCache, swFallback, swOnline, swWebSearch,
          tvClearCache, tvKeyHelp, tvOnlineHint, tvOnlineState, tvProviderNote, tvTestResult,
          tvTimeout, tvToggleKey);
    }
    // Turns the numeric id into a readable resource name such as "com.renvino.souti:id/btnTest", so
    // the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
