/*
 * Inflates R.layout.fragment_bank, a LinearLayout, and resolves five views under it by id into
 * public final fields: a Button, an EditText, a RecyclerView and two TextViews. Both inflate
 * overloads delegate to bind. bind either returns a binding with all five views or throws
 * NullPointerException naming the first missing id.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvino.souti.R;

public final class FragmentBankBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnImport;

  @NonNull
  public final EditText etSearch;

  /**
   * Only the RecyclerView itself is found here; this class sets no adapter or layout manager on
   * it.
   */
  @NonNull
  public final RecyclerView rvBanks;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSummary;

  private FragmentBankBinding(@NonNull LinearLayout rootView, @NonNull Button btnImport,
      @NonNull EditText etSearch, @NonNull RecyclerView rvBanks, @NonNull TextView tvEmpty,
      @NonNull TextView tvSummary) {
    this.rootView = rootView;
    this.btnImport = btnImport;
    this.etSearch = etSearch;
    this.rvBanks = rvBanks;
    this.tvEmpty = tvEmpty;
    this.tvSummary = tvSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the root take layout params from it, but inflation itself never attaches.
   * Attaching, if requested, is a separate addView call that needs a non-null parent.
   */
  @NonNull
  public static FragmentBankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_bank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBankBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and the first null breaks out to the throw below. Only one
    // missing view is reported even if several are absent.
    missingId: {
      id = R.id.btnImport;
      Button btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.rvBanks;
      RecyclerView rvBanks = ViewBindings.findChildViewById(rootView, id);
      if (rvBanks == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvSummary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all five lookups succeed, so a wrong root type
      // shows up as ClassCastException, not as a missing id.
      return new FragmentBankBinding((LinearLayout) rootView, btnImport, etSearch, rvBanks, tvEmpty,
          tvSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
