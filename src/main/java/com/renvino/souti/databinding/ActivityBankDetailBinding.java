/*
 * Holds typed references to the views of the activity_bank_detail layout. inflate builds the view
 * tree from that layout and passes its root to bind. bind finds the back button, search field,
 * list and two text views by id and stores them, along with the root, in final fields, so a
 * binding always reflects the tree it was built from.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvino.souti.R;

public final class ActivityBankDetailBinding implements ViewBinding {
    /**
     * Root of the bound tree, returned by getRoot so the caller can set it as the screen's
     * content.
     */
    private final LinearLayout rootView;

    public final TextView btnBack;
    public final EditText etSearch;
    public final RecyclerView rv;
    public final TextView tvSub;
    public final TextView tvTitle;

    private ActivityBankDetailBinding(LinearLayout rootView, TextView btnBack,
                                      EditText etSearch, RecyclerView rv,
                                      TextView tvSub, TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.etSearch = etSearch;
        this.rv = rv;
        this.tvSub = tvSub;
        this.tvTitle = tvTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityBankDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityBankDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                    boolean attachToParent) {
        // Passing false lets parent supply layout parameters without attaching the view; attaching
        // then happens explicitly below, so attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_bank_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityBankDetailBinding bind(View rootView) {
        int id;
        // Each break skips the return and falls through to the throw, with id still holding the
        // lookup that failed, so the exception names the first missing view in this order.
        missingId: {
            id = R.id.btnBack;
            TextView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.etSearch;
            EditText etSearch = ViewBindings.findChildViewById(rootView, id);
            if (etSearch == null) {
                break missingId;
            }

            id = R.id.rv;
            RecyclerView rv = ViewBindings.findChildViewById(rootView, id);
            if (rv == null) {
                break missingId;
            }

            id = R.id.tvSub;
            TextView tvSub = ViewBindings.findChildViewById(rootView, id);
            if (tvSub == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if the layout's root is not a LinearLayout.
            return new ActivityBankDetailBinding((LinearLayout) rootView, btnBack, etSearch, rv, tvSub, tvTitle);
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
