/*
 * Binds the views of the activity_capture layout, which has a FrameLayout root holding a camera
 * PreviewView, several buttons, a guide view and a LinearLayout with a hint text. inflate turns
 * the layout into views and hands the root to bind. bind looks up nine views by id in a fixed
 * order and either returns a binding holding all of them or throws for the first one it cannot
 * find. Callers reach the widgets through the public final fields and the root through getRoot.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvino.souti.R;

public final class ActivityCaptureBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final TextView btnAlbum;
    public final TextView btnClose;
    public final TextView btnFlash;
    public final TextView btnManual;
    /**
     * Typed as plain View, like frameGuide, so only View methods are available on it without a
     * cast.
     */
    public final View btnShutter;
    public final View frameGuide;
    public final LinearLayout loadingMask;
    public final PreviewView preview;
    public final TextView tvLoadingHint;

    private ActivityCaptureBinding(FrameLayout rootView, TextView btnAlbum,
                                   TextView btnClose, TextView btnFlash, TextView btnManual,
                                   View btnShutter, View frameGuide, LinearLayout loadingMask,
                                   PreviewView preview, TextView tvLoadingHint) {
        this.rootView = rootView;
        this.btnAlbum = btnAlbum;
        this.btnClose = btnClose;
        this.btnFlash = btnFlash;
        this.btnManual = btnManual;
        this.btnShutter = btnShutter;
        this.frameGuide = frameGuide;
        this.loadingMask = loadingMask;
        this.preview = preview;
        this.tvLoadingHint = tvLoadingHint;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout parameters from a container and is never
     * attached.
     */
    public static ActivityCaptureBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCaptureBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                 boolean attachToParent) {
        // The inflater only borrows parent for layout parameters here; adding to parent is done
        // separately so the same path serves both values of attachToParent.
        View root = inflater.inflate(R.layout.activity_capture, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityCaptureBinding bind(View rootView) {
        int id;
        // A break from any check below leaves the block with id set to the failed lookup, and
        // control skips the return to reach the throw.
        missingId: {
            id = R.id.btnAlbum;
            TextView btnAlbum = ViewBindings.findChildViewById(rootView, id);
            if (btnAlbum == null) {
                break missingId;
            }

            id = R.id.btnClose;
            TextView btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.btnFlash;
            TextView btnFlash = ViewBindings.findChildViewById(rootView, id);
            if (btnFlash == null) {
                break missingId;
            }

            id = R.id.btnManual;
            TextView btnManual = ViewBindings.findChildViewById(rootView, id);
            if (btnManual == null) {
                break missingId;
            }

            id = R.id.btnShutter;
            View btnShutter = ViewBindings.findChildViewById(rootView, id);
            if (btnShutter == null) {
                break missingId;
            }

            id = R.id.frameGuide;
            View frameGuide = ViewBindings.findChildViewById(rootView, id);
            if (frameGuide == null) {
                break missingId;
            }

            id = R.id.loadingMask;
            LinearLayout loadingMask = ViewBindings.findChildViewById(rootView, id);
            if (loadingMask == null) {
                break missingId;
            }

            id = R.id.preview;
            // The variable's type fixes the lookup's return type, so a view with this id that is
            // not a PreviewView fails with ClassCastException here instead of reaching the null
            // check.
            PreviewView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.tvLoadingHint;
            TextView tvLoadingHint = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadingHint == null) {
                break missingId;
            }

            // The root must be a FrameLayout, or this cast throws ClassCastException after all
            // nine lookups have succeeded.
            return new ActivityCaptureBinding((FrameLayout) rootView, btnAlbum, btnClose, btnFlash, btnManual, btnShutter, frameGuide, loadingMask, preview, tvLoadingHint);
        }
        // getResourceName turns the numeric id into its full resource name, so a missing preview
        // gives a message ending in :id/preview rather than a raw integer.
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
