/*
 * Builds a themed two-button message dialog whose layout comes from a resource and whose size and
 * position come from the screen size. The nested Builder collects a message, two click listeners
 * and a cancelable flag. create() applies them in order: window offset, content view, cancelable
 * flag, then view lookups and listener wiring. show() calls create() and displays the result.
 */
package com.chinaums.dhjt.view.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.chinaums.dhjt.R;
import com.chinaums.dhjt.utils.UtilAndroid;

@SuppressLint("InflateParams")
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Builder fields are only read in create(), so the setters may be called in any order before
     * it; mCancelable defaults to false, so the dialog cannot be cancelled unless set.
     */
    public static class Builder {
    	private int screenHeight, screenWidth;
        private Context context;
        private CharSequence mMessage;
        private DialogInterface.OnClickListener mPositiveButtonListener;
        private DialogInterface.OnClickListener mNegativeButtonListener;
        private boolean mCancelable;

        /**
         * Screen size is read once here, so a builder kept across a rotation keeps the old
         * dimensions.
         */
        public Builder(Context context) {
        	this.context = context;
        	screenHeight = UtilAndroid.getScreenHeight(context);
    		screenWidth = UtilAndroid.getScreenWidth(context);
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        	mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        	mNegativeButtonListener = listener;
            return this;
        }
        
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }
        
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context, R.style.dialog);
            final Window dialogWindow = dialog.getWindow();
            final WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Example: on a 1080 by 1920 screen, mHeight is 128 and mWidth is 72, so the window
            // moves up by 128 and the content is 864 wide and 512 high.
            int mHeight = screenHeight / 15;
            int mWidth = screenWidth / 15;
			lp.y = -mHeight; // 新位置Y坐标
            dialogWindow.setAttributes(lp);
            // The content view must be set before the findViewById calls below, or they would find
            // no views.
            dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_custom, null), new ViewGroup.LayoutParams(4 * mWidth * 3,mHeight * 4));
            dialog.setCancelable(mCancelable);
            
            final TextView text = (TextView) dialog.findViewById(R.id.text);
            final TextView ok = (TextView) dialog.findViewById(R.id.ok);
            final TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
            
            if(mMessage != null){
            	text.setText(mMessage);
            }
            // Clicks pass the dialog and BUTTON_POSITIVE to the listener; nothing here dismisses
            // the dialog, and with no listener the ok view gets no click handler.
            if(mPositiveButtonListener != null){
            	ok.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					mPositiveButtonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    				}
    			});
            }
            if(mNegativeButtonListener != null){
            	cancel.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					mNegativeButtonListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    				}
    			});
            }

            return dialog;
        }
        
        /**
         * Each call builds and shows a new dialog.
         */
        public CustomDialog show() {
        	CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
