/*
 * Holds the three password inputs of the edit-password layout, each found once by id when the
 * binding is built.
 */
package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.EditText;

import com.chinaums.dhjt.R;

public class ActivityEditpasswordBinding extends ViewDataBinding {
    public final EditText etNew;
    public final EditText etOld;
    public final EditText etRenew;

    /**
     * findViewById returns null for an id missing from the layout, so a field can be null.
     */
    public ActivityEditpasswordBinding(View root) {
        super(root);
        etNew = (EditText) root.findViewById(R.id.et_new);
        etOld = (EditText) root.findViewById(R.id.et_old);
        etRenew = (EditText) root.findViewById(R.id.et_renew);
    }
}
