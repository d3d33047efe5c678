/*
 * Inflates the item layout and looks up its root and title views once, in the constructor, keeping
 * them in final fields.
 */
package com.ixlerel.dev2092.app54522.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlerel.dev2092.app54522.R;

/** The binding of res/layout/item.xml, written by hand in the form data binding generates. */
public class ItemBinding extends ViewDataBinding {
    public final View itemRoot;
    public final TextView itemTitle;

    protected ItemBinding(View root) {
        super(root);
        itemRoot = root.findViewById(R.id.item_root);
        // findViewById gives null if the layout lacks the id, and the cast requires item_title to
        // be a TextView.
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new ItemBinding(inflater.inflate(R.layout.item, root, attachToRoot));
    }
}
