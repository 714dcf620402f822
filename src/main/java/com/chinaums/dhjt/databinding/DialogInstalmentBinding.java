/*
 * Binds the single RadioGroup of the instalment dialog, looked up once by id.
 */
package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.RadioGroup;

import com.chinaums.dhjt.R;

public class DialogInstalmentBinding extends ViewDataBinding {

    public final RadioGroup rg;

    public DialogInstalmentBinding(View root) {
        super(root);
        rg = (RadioGroup) root.findViewById(R.id.rg);
    }
}
