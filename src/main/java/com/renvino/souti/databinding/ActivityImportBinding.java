/*
 * Binds the views of the activity_import layout: an EditText for a bank name, three buttons, four
 * text views and three LinearLayout containers. inflate builds the tree from the layout and hands
 * its root to bind. bind looks up eleven children by id, in alphabetical order of their names, and
 * returns a binding only when all of them are present. The root itself must be a LinearLayout. The
 * fields are final, so each inflate call yields a separate binding tied to its own view tree.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvino.souti.R;

public final class ActivityImportBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView btnAutoMap;
    public final TextView btnCancel;
    public final TextView btnDoImport;
    /**
     * columnSection, headerRow and previewTable are typed as LinearLayout, so caller code can use
     * ViewGroup methods such as addView on them without a cast.
     */
    public final LinearLayout columnSection;
    public final EditText etBankName;
    public final LinearLayout headerRow;
    public final LinearLayout previewTable;
    public final TextView tvColHint;
    public final TextView tvFileInfo;
    public final TextView tvParsePreview;
    public final TextView tvTextMode;

    private ActivityImportBinding(LinearLayout rootView, TextView btnAutoMap,
                                  TextView btnCancel, TextView btnDoImport,
                                  LinearLayout columnSection, EditText etBankName,
                                  LinearLayout headerRow, LinearLayout previewTable,
                                  TextView tvColHint, TextView tvFileInfo, TextView tvParsePreview,
                                  TextView tvTextMode) {
        this.rootView = rootView;
        this.btnAutoMap = btnAutoMap;
        this.btnCancel = btnCancel;
        this.btnDoImport = btnDoImport;
        this.columnSection = columnSection;
        this.etBankName = etBankName;
        this.headerRow = headerRow;
        this.previewTable = previewTable;
        this.tvColHint = tvColHint;
        this.tvFileInfo = tvFileInfo;
        this.tvParsePreview = tvParsePreview;
        this.tvTextMode = tvTextMode;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityImportBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; with true, parent.addView is called on
     * it and a null parent throws NullPointerException.
     */
    public static ActivityImportBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_import, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityImportBinding bind(View rootView) {
        int id;
        // The labeled block acts as a single exit for failure: every null check breaks to the
        // throw, and only a full pass reaches the return.
        missingId: {
            id = R.id.btnAutoMap;
            TextView btnAutoMap = ViewBindings.findChildViewById(rootView, id);
            if (btnAutoMap == null) {
                break missingId;
            }

            id = R.id.btnCancel;
            TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnDoImport;
            TextView btnDoImport = ViewBindings.findChildViewById(rootView, id);
            if (btnDoImport == null) {
                break missingId;
            }

            id = R.id.columnSection;
            LinearLayout columnSection = ViewBindings.findChildViewById(rootView, id);
            if (columnSection == null) {
                break missingId;
            }

            id = R.id.etBankName;
            EditText etBankName = ViewBindings.findChildViewById(rootView, id);
            if (etBankName == null) {
                break missingId;
            }

            id = R.id.headerRow;
            LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
            if (headerRow == null) {
                break missingId;
            }

            id = R.id.previewTable;
            LinearLayout previewTable = ViewBindings.findChildViewById(rootView, id);
            if (previewTable == null) {
                break missingId;
            }

            id = R.id.tvColHint;
            TextView tvColHint = ViewBindings.findChildViewById(rootView, id);
            if (tvColHint == null) {
                break missingId;
            }

            id = R.id.tvFileInfo;
            TextView tvFileInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvFileInfo == null) {
                break missingId;
            }

            id = R.id.tvParsePreview;
            TextView tvParsePreview = ViewBindings.findChildViewById(rootView, id);
            if (tvParsePreview == null) {
                break missingId;
            }

            id = R.id.tvTextMode;
            TextView tvTextMode = ViewBindings.findChildViewById(rootView, id);
            if (tvTextMode == null) {
                break missingId;
            }

            // Arguments follow the constructor's parameter order: the root, then the eleven views
            // in the order they were looked up.
            return new ActivityImportBinding((LinearLayout) rootView, btnAutoMap, btnCancel, btnDoImport, columnSection, etBankName, headerRow, previewTable, tvColHint, tvFileInfo, tvParsePreview, tvTextMode);
        }
        // Reached only through a break; id then names the first absent view, and getResourceName
        // makes the message readable by name instead of number.
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
