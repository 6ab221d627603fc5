/*
 * Binds the two views of the activity_main layout, a FragmentContainerView and a
 * BottomNavigationView, under a LinearLayout root. inflate builds the tree and hands it to bind,
 * which looks up both views by id and throws an exception naming the first one absent.
 */
package com.renvino.souti.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvino.souti.R;

public final class ActivityMainBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * container and nav are the only views the binding exposes; anything else in the layout has to
     * be found through getRoot.
     */
    public final FragmentContainerView container;
    public final BottomNavigationView nav;

    private ActivityMainBinding(LinearLayout rootView, FragmentContainerView container,
                                BottomNavigationView nav) {
        this.rootView = rootView;
        this.container = container;
        this.nav = nav;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                              boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;
        // container is checked before nav, so if both are missing the message names container.
        missingId: {
            id = R.id.container;
            FragmentContainerView container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.nav;
            BottomNavigationView nav = ViewBindings.findChildViewById(rootView, id);
            if (nav == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's root is not a LinearLayout.
            return new ActivityMainBinding((LinearLayout) rootView, container, nav);
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
