/*
 * Holds the search screen's views: the item id input, the search and clear buttons and the result
 * list, each found once by id from root.
 */
package com.chinaums.dhjt.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.chinaums.dhjt.R;

public class ActivityPrepareBinding extends ViewDataBinding {
    public final ListView activitySearchLv;
    public final Button btnClear;
    public final Button btnSearch;
    public final EditText cetItemid;

    /**
     * The casts assume the layout uses these widget types; a mismatch throws ClassCastException
     * when the binding is built.
     */
    public ActivityPrepareBinding(View root) {
        super(root);
        activitySearchLv = (ListView) root.findViewById(R.id.activity_search_lv);
        btnClear = (Button) root.findViewById(R.id.btn_clear);
        btnSearch = (Button) root.findViewById(R.id.btn_search);
        cetItemid = (EditText) root.findViewById(R.id.cet_itemid);
    }
}
