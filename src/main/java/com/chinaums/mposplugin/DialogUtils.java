/*
 * Builds and shows the plugin's modal dialogs and toasts, and sizes each one from the screen's
 * width and height so landscape and portrait layouts differ. The static helpers keep at most one
 * loading dialog and one confirm dialog in class-wide fields, and each show call first dismisses
 * the previous dialog of its kind. Dismissal only touches a dialog whose context is an Activity
 * that is not finishing; otherwise the reason is logged and the field is cleared anyway. The
 * nested dialogs inflate their layout in onCreate and copy the constructor arguments into views.
 * The confirm, one-button and prompt dialogs dismiss themselves before running the caller's
 * Runnable, while the input dialog hands its text on first.
 */
package com.chinaums.mposplugin;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.mposplugin.util.MySlf4jLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("ShowToast")
public class DialogUtils {
    /**
     * Shared by the static helpers and the nested dialogs; ConfirmDialog also logs unknown button
     * ids through it.
     */
    private static final Logger logger = LoggerFactory.getLogger(DialogUtils.class);
    /**
     * The one loading dialog the helpers manage: showLoading replaces it, updateLoading writes to
     * it, and dismissLoading clears it to null, so null means none is tracked.
     */
    private static LoadingDialog loadingDialog;
    /**
     * The one tracked confirm dialog. It stays null when showConfirmDialog refuses to show, and a
     * later dismissConfirmDialog is then a no-op. Prompt dialogs are never stored, so they cannot
     * be dismissed from here.
     */
    private static ConfirmDialog confirmDialog;

    /**
     * Shows a single-button prompt without tracking it. A null context is silently ignored, so
     * nothing appears and the callback never runs.
     */
    public static void showPrompt(Context context, String message, Runnable confirmCallback) {
        if (context != null) {
            new PromptDialog(context, message, confirmCallback).show();
        }
    }

    /**
     * Resolves the string resource through the context before delegating, so unlike the String
     * overload this one needs a non-null context.
     */
    public static void showPrompt(Context context, int messageId, Runnable confirmCallback) {
        String toastMsg = context.getResources().getText(messageId).toString();
        showPrompt(context, toastMsg, confirmCallback);
    }

    /**
     * Shows a new dialog only when the context is an Activity that is not finishing. For null,
     * non-Activity or finishing contexts it just logs, and neither callback will ever run. The
     * dialog is always built in short-content mode.
     */
    public static void showConfirmDialog(Context context, String message, String confirmLabel, String cancelLabel,
                                         Runnable confirmCallback, Runnable cancelCallback) {
        // Dismissing first keeps only one confirm dialog tracked, and the field stays null on
        // every path that shows nothing.
        dismissConfirmDialog();
        confirmDialog = null;
        if(context==null){
            MySlf4jLog.printSafeWord(logger,"showConfirmDialog context is null");
        }else if(context instanceof Activity){
            // A finishing Activity is refused, since adding a dialog window to an Activity that is
            // going away can fail on Android.
            if (!((Activity) context).isFinishing()) {
                MySlf4jLog.printSafeWord(logger,"showConfirmDialog context="+context.getClass().getSimpleName()+" isnotFinishing");
                confirmDialog = new ConfirmDialog(context, message, false, confirmLabel, cancelLabel, confirmCallback, cancelCallback);
                confirmDialog.show();
            }else{
                MySlf4jLog.printSafeWord(logger,"showConfirmDialog context="+context.getClass().getSimpleName()+" isFinishing");
            }
        }else{
            MySlf4jLog.printSafeWord(logger,"showConfirmDialog context="+context.getClass().getSimpleName());
        }

    }
    /**
     * Dismisses and forgets the tracked confirm dialog, and only calls dismiss when the dialog's
     * own context is a live Activity. Any exception from dismiss is logged and swallowed, and the
     * field is cleared on every path so the next show starts fresh.
     */
    public static void dismissConfirmDialog(){
        if(confirmDialog!=null){
            Context contextTemp = confirmDialog.context;
            if (contextTemp != null && (contextTemp instanceof Activity) && !((Activity) contextTemp).isFinishing() ) {
                try {
                    confirmDialog.dismiss();;
                } catch (Exception e) {
                    LogUtil2.log(e.getLocalizedMessage());
                    MySlf4jLog.error(logger, e);
                }
            } else {
                // activity 已结束或 context 不是 activity 时不调用 dismiss，只记录日志
                if (contextTemp == null) {
                    MySlf4jLog.debug(logger, "dialog context is null");
                }else if(!(contextTemp instanceof Activity)) {
                    MySlf4jLog.debug(logger, "dialog context is not activity. "+contextTemp.getClass().getSimpleName());
                }else{
                    MySlf4jLog.debug(logger, "dialog context is activity." + contextTemp.getClass().getSimpleName() + " isFinishing=" + ((Activity) contextTemp).isFinishing());
                }
            }
            confirmDialog = null;
        }
    }

    /**
     * Builds a short toast with a custom view. Landscape (width greater than height) uses the
     * larger pad text size, while square or portrait screens use the normal size. The context must
     * be non-null, as it feeds the inflater and the resources.
     */
    public static void showToast(Context context, String msg) {
        Toast toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.umsmpospi_dialog_toast, null);
        TextView toast_short_msg = (TextView)view.findViewById(R.id.toast_short_msg);
        if(ScreenUtil.getScreenWidth()>ScreenUtil.getScreenHeight()){
            toast_short_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
        }
        else {
            toast_short_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_normal_text_size));
        }
        toast_short_msg.setText(msg);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Looks up the text with getString and reuses the String overload, so the same layout and
     * sizing apply.
     */
    public static void showToast(Context context, int stringId) {
        String toastMsg = context.getResources().getString(stringId);
        showToast(context, toastMsg);
    }

    /**
     * Resolves the resource before the String overload's null check can run, so the context must
     * be non-null here.
     */
    public static void showLoading(Context context, int messageId, boolean cancelable) {
        String message = context.getResources().getText(messageId).toString();
        showLoading(context, message, cancelable);
    }

    /**
     * Replaces any tracked loading dialog. Unlike showConfirmDialog, this accepts a non-Activity
     * context and refuses only null or a finishing Activity; in those cases the field stays null
     * because dismissLoading has just cleared it.
     */
    public static void showLoading(Context context, String message, boolean cancelable) {
        dismissLoading();
        if(context==null){
            MySlf4jLog.debug(logger, "context=null");
        }else if(context instanceof Activity && ((Activity) context).isFinishing()) {
            MySlf4jLog.debug(logger, "context="+context.getClass().getSimpleName());
        }else {
            loadingDialog = new LoadingDialog(context, message, cancelable);
            loadingDialog.show();
        }
    }

    /**
     * Resolves the resource with the given context and forwards it to the String overload.
     */
    public static void updateLoading(Context context, int messageId, String endfix) {
        String msg = context.getResources().getString(messageId);
        updateLoading(context, msg, endfix);
    }

    /**
     * Rewrites the tracked loading text and appends endfix with no separator: msg "Reading" with
     * endfix "50%" gives "Reading50%", and a null endfix adds nothing. The check uses the passed
     * context, not the dialog's own, and skips null or a finishing Activity. With no tracked
     * dialog it returns at once.
     */
    public static void updateLoading(Context context, String msg, String endfix) {
        if(loadingDialog==null){
            return;
        }
        if(context!=null && (!(context instanceof Activity) || (context instanceof Activity && !((Activity) context).isFinishing()))) {
            loadingDialog.setMessage(msg + (endfix == null ? "" : endfix));
        }
    }

    /**
     * Calls dismiss only when the dialog's context is an Activity that is not finishing and the
     * dialog is still showing; otherwise only the reason is logged. Exceptions are logged and
     * swallowed, and the field is nulled on every path, so calling this twice is harmless.
     */
    public static void dismissLoading() {
        if (loadingDialog != null) {
            try {
                Context contextTemp = loadingDialog.context;
                // The isShowing check skips a dialog that is already closed, for example one the
                // user cancelled with the back key when it was cancelable.
                if(contextTemp!=null && (contextTemp instanceof Activity) && !((Activity) contextTemp).isFinishing() && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }else {
                    if(contextTemp==null) {
                        MySlf4jLog.debug(logger, "dialogLoading context is null");
                    }else if(!(contextTemp instanceof Activity)) {
                        MySlf4jLog.debug(logger, "dialogLoading context is not activity. " + contextTemp.getClass().getSimpleName());
                    }else {
                        MySlf4jLog.debug(logger, "dialogLoading context is activity."+contextTemp.getClass().getSimpleName()+" isFinishing="+ ((Activity) contextTemp).isFinishing());
                    }
                }

            } catch (Exception e) {
                MySlf4jLog.error(logger,e);
                LogUtil2.error(e.getLocalizedMessage());
            }
            loadingDialog = null;
        }
    }

    /**
     * Receives the dialog's context and the entered text, untrimmed, when OK is pressed.
     */
    public interface InputCallback {
        void onInput(Context context, String input);
    }

    /**
     * 输入memo对话
     *
     */
    public static class InputDialog extends Dialog implements View.OnClickListener {

        /**
         * A single-line editor whose content the watcher added in onCreate holds to at most 20
         * characters.
         */
        private EditText inputView;
        private Button okButton;
        private Button cancelButton;
        private Context context;
        private String initialText;
        /**
         * Called only on OK and without a null check, so it must be non-null.
         */
        private InputCallback callback;

        /**
         * Only stores the arguments; the views are not built until the dialog is shown and
         * onCreate runs.
         */
        public InputDialog(Context context, String initialText, InputCallback callback) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.initialText = initialText;
            this.callback = callback;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.dialog_input);
            okButton = (Button) findViewById(R.id.dialog_ok);
            cancelButton = (Button) findViewById(R.id.dialog_cancel);
            LinearLayout contentView = (LinearLayout) findViewById(R.id.dialogContent);
            inputView = (EditText) findViewById(R.id.dialogInputContent);

            // Blank or whitespace-only initial text is ignored, so the field starts empty;
            // otherwise the cursor is placed after the last character.
            if (initialText != null && !"".equals(initialText.trim())) {
                inputView.setText(initialText);
                inputView.setSelection(initialText.length());
            }
            // Portrait sizing is 90% of the screen width by 33.63% of the screen height. Landscape
            // derives both from the height: on 1920x1080 the width is 1080*0.74 = 799 and the
            // height 799*0.37 = 295 after truncation.
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            if (ScreenUtil.getScreenWidth() < ScreenUtil.getScreenHeight()) {
                layoutParams.width = ((int) (ScreenUtil.getScreenWidth() * 0.90d));
                 layoutParams.height = (int) (ScreenUtil.getScreenHeight() * 0.3363);

            } else {
                layoutParams.width = ((int) (ScreenUtil.getScreenHeight() * 0.740d));
                layoutParams.height = (int) (layoutParams.width * 0.37);
            }
            contentView.setLayoutParams(layoutParams);

            // The back key and outside touches are both disabled, so only the two buttons close
            // the dialog.
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            cancelButton.setOnClickListener(this);
            okButton.setOnClickListener(this);

            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Cuts anything past 20 characters: pasting 25 keeps the first 20 and puts the
                    // cursor at 20. The setText call fires this watcher again, but the text is
                    // then 20 long, so it stops after one extra round.
                    String editable = s.toString();
                    try {
                        if (editable.length() > 20) {
                            inputView.setText(editable.substring(0, 20));
                            inputView.setSelection(20);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        }

        @Override
        public void onClick(View v) {
            // OK checks the trimmed length against the same 20-character limit; if it is over, OK
            // shows a toast and keeps the dialog open. Otherwise the untrimmed text goes to the
            // callback before the dialog closes. Cancel closes without calling back.
            int id = v.getId();
            if (id == R.id.dialog_ok) {
                String text = inputView.getText().toString();
                if (text.trim().length() > 20) {
                    DialogUtils.showToast(context, R.string.umsmpospi_memo_content_error);
                    return;
                }
                callback.onInput(context, text);
                dismiss();
            } else if (id == R.id.dialog_cancel) {
                dismiss();
            }
        }

    }

    /**
     * 确认对话框
     */
    public static class ConfirmDialog extends Dialog implements View.OnClickListener {

        private Button yesButton;
        private Button noButton;
        private TextView longContentView;
        /**
         * dismissConfirmDialog also reads this to decide whether dismissing is allowed.
         */
        private Context context;
        /**
         * Chooses between the scrollable long-text view and the fixed short-text view;
         * showConfirmDialog always passes false.
         */
        private boolean longContent;
        private String content;
        private String yesText;
        private String noText;
        private Runnable yesCallback;
        private Runnable noCallback;

        /**
         * Only stores the arguments; texts, sizes and listeners are applied in onCreate when the
         * dialog is first shown.
         */
        public ConfirmDialog(Context context, String content, boolean longContent, String yesText, String noText, Runnable yesCallback, Runnable noCallback) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.content = content;
            this.longContent = longContent;
            this.yesText = yesText;
            this.noText = noText;
            this.yesCallback = yesCallback;
            this.noCallback = noCallback;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.umsmpospi_dialog_prompt_two);
            yesButton = (Button) findViewById(R.id.btn_prompt_two_yes);
            ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_prompt_two_context);
            TextView promptContent =
                    (TextView) findViewById(R.id.txt_prompt_two_content_short);
            noButton = (Button) findViewById(R.id.btn_prompt_two_no);
            longContentView = (TextView) findViewById(R.id.txt_prompt_two_context_long);

            // Landscape uses the pad sizes for both buttons and both content views; portrait and
            // square screens use the regular large and big sizes.
            if (ScreenUtil.getScreenWidth() > ScreenUtil.getScreenHeight()) {
                yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));
                noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));
                longContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
                promptContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
            } else {
                yesButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_large_text_size));
                noButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_large_text_size));
                longContentView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
                promptContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_big_text_size));
            }
            // For long content the scroll view is sized and shown and the short view is hidden. In
            // portrait the box is 90% of the screen width and half that high: a width of 1080
            // gives 972 by 486, and each button gets 36% of 486, which is 174. Landscape uses 74%
            // of the screen height with a 0.37 aspect, and the buttons get 40%.
            if (longContent) {
                scrollView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                if (ScreenUtil.getScreenWidth() < ScreenUtil.getScreenHeight()) {
                    layoutParams.width = (int) (ScreenUtil.getScreenWidth() * 0.90d);
                    layoutParams.height = layoutParams.width / 2;
                    yesButton.setHeight((int) (layoutParams.height * 0.36));
                    noButton.setHeight((int) (layoutParams.height * 0.36));

                } else {
                    layoutParams.width = (int) (ScreenUtil.getScreenHeight() * 0.740d);
                    layoutParams.height = (int) (layoutParams.width * 0.37);
                    yesButton.setHeight((int) (layoutParams.height * 0.4));
                    noButton.setHeight((int) (layoutParams.height * 0.4));
                }
                scrollView.setLayoutParams(layoutParams);

                promptContent.setVisibility(View.GONE);
                longContentView.setText(content);
            } else {
                // Short content follows the same width rules, but the portrait height is width /
                // 2.5, so a width of 972 gives 388 tall and buttons of 139. Landscape matches the
                // long case.
                scrollView.setVisibility(View.GONE);
                promptContent.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = promptContent.getLayoutParams();
                if (ScreenUtil.getScreenWidth() < ScreenUtil.getScreenHeight()) {
                    layoutParams.width = (int) (ScreenUtil.getScreenWidth() * 0.90d);
                    layoutParams.height = (int) (layoutParams.width / 2.5);
                    yesButton.setHeight((int) (layoutParams.height * 0.36));
                    noButton.setHeight((int) (layoutParams.height * 0.36));

                } else {
                    layoutParams.width = (int) (ScreenUtil.getScreenHeight() * 0.740d);
                    layoutParams.height = (int) (layoutParams.width * 0.37);
                    yesButton.setHeight((int) (layoutParams.height * 0.4));
                    noButton.setHeight((int) (layoutParams.height * 0.4));
                }
                promptContent.setLayoutParams(layoutParams);
                promptContent.setText(content);
            }

            yesButton.setText(yesText);
            noButton.setText(noText);
            yesButton.setOnClickListener(this);
            noButton.setOnClickListener(this);
            // With back and outside touches disabled, the dialog closes only through a button or
            // dismissConfirmDialog.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the callback runs, so the callback may open another
            // dialog, including a new confirm dialog. A null callback just closes the dialog.
            if (R.id.btn_prompt_two_yes == v.getId()) {
                dismiss();
                if (yesCallback != null) {
                    yesCallback.run();
                }
            } else if (R.id.btn_prompt_two_no == v.getId()) {
                dismiss();
                if (noCallback != null) {
                    noCallback.run();
                }
            } else {
                MySlf4jLog.warn(logger,"不存在此按钮 id="+v.getId());
            }
        }
    }

    /**
     * 单按钮显示标题对话框
     */
    public static class OneButtonDialog extends Dialog implements View.OnClickListener {

        private LinearLayout contentView;
        private TextView titleView;
        private TextView contentText;
        private Button okButton;
        private Context context;
        private String message;
        private String confirmText;
        private Runnable callback;
        private String title;

        public OneButtonDialog(Context context, String title, String message, Runnable callback) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.message = message;
            this.callback = callback;
            this.title = title;
            // The button label is always the confirm string resource, read at construction, so the
            // context must be non-null here.
            this.confirmText = context.getResources().getString(R.string.umsmpospi_confirm);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.umsmpospi_dialog_one_btn_title);
            okButton = (Button) findViewById(R.id.confirm);
            contentText = (TextView) findViewById(R.id.dialogContent);
            titleView = (TextView) findViewById(R.id.dialogTitle);
            contentView = (LinearLayout) findViewById(R.id.dialogContentView);

            // Landscape uses the pad sizes with the title one step larger. Portrait uses the large
            // size for the button and title and the big size for the content.
            if (ScreenUtil.getScreenWidth() > ScreenUtil.getScreenHeight()) {
                okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));

            } else {
                okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.umsmpospi_large_text_size));
                contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.umsmpospi_big_text_size));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.umsmpospi_large_text_size));
            }
            // Portrait is 90% of the screen width by 29.8% of the screen height, with the button
            // height left to the layout. Landscape is 74% of the screen height wide and 0.37 of
            // that tall, and the button is set to 35% of that height.
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            if (ScreenUtil.getScreenWidth() < ScreenUtil.getScreenHeight()) {
                layoutParams.width = (int) (ScreenUtil.getScreenWidth() * 0.90d);
                layoutParams.height = (int) (ScreenUtil.getScreenHeight() * 0.298);
            } else {
                layoutParams.width = (int) (ScreenUtil.getScreenHeight() * 0.740d);
                layoutParams.height = (int) (layoutParams.width * 0.37);
                okButton.setHeight((int) (layoutParams.height * 0.35));
            }

            contentView.setLayoutParams(layoutParams);

            // Each text is applied only when PluginUtils.isNotEmptyString accepts it; otherwise
            // the layout's own text stays in place.
            if (PluginUtils.isNotEmptyString(message)) {
                contentText.setText(message);
            }
            if (PluginUtils.isNotEmptyString(confirmText)) {
                okButton.setText(confirmText);
            }
            if (PluginUtils.isNotEmptyString(title)) {
                titleView.setText(title);
            }
            okButton.setOnClickListener(this);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void onClick(View v) {
            // Only the OK button has this listener, so any click closes the dialog and then runs
            // the callback if one was given.
            dismiss();
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * 提示对话框
     */
    public static class PromptDialog extends Dialog implements View.OnClickListener {
        private TextView messageView;
        private Button confirmButton;
        private Context context;
        private String message;
        private String confirmText;
        private Runnable callback;

        public PromptDialog(Context context, String message, Runnable callback) {
            super(context, R.style.umsmpospi_umsDialogStyle);
            this.context = context;
            this.message = message;
            this.callback = callback;
            // The label comes from the confirm string resource at construction, so the context
            // must be non-null.
            this.confirmText = context.getResources().getString(R.string.umsmpospi_confirm);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.umsmpospi_dialog_prompt_one);
            confirmButton = (Button) findViewById(R.id.bn_dialog_prompt_ob);
            messageView = (TextView) findViewById(R.id.msg_dilaog_peompt_ob);
            // Text sizes follow the same landscape and portrait split as ConfirmDialog.
            if (ScreenUtil.getScreenWidth() > ScreenUtil.getScreenHeight()) {
                confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_xlarge_size));
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
            } else {
                confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.umsmpospi_large_text_size));
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                        .getDimension(R.dimen.umsmpospi_big_text_size));
            }
            // The portrait height is width / 2.4, so a width of 972 gives 405 tall. Landscape uses
            // the shared 0.74 and 0.37 factors, and the button gets 40% of the box height.
            ViewGroup.LayoutParams layoutParams = messageView.getLayoutParams();
            if (ScreenUtil.getScreenWidth() < ScreenUtil.getScreenHeight()) {
                layoutParams.width = (int) (ScreenUtil.getScreenWidth() * 0.90d);
                layoutParams.height = (int) (layoutParams.width / 2.4);
            } else {
                layoutParams.width = (int) (ScreenUtil.getScreenHeight() * 0.740d);
                layoutParams.height = (int) (layoutParams.width * 0.37);
                confirmButton.setHeight((int) (layoutParams.height * 0.4));
            }
            messageView.setLayoutParams(layoutParams);

            messageView.setText(message);
            confirmButton.setText(confirmText);
            confirmButton.setOnClickListener(this);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public void onClick(View v) {
            // Closes first, then runs the optional callback, so the callback runs after the dialog
            // is gone.
            dismiss();
            if (callback != null) {
                callback.run();
            }
        }

    }

    /**
     * 进度条对话框
     */
    public static class LoadingDialog extends Dialog {
        /**
         * Written by setMessage, the dot animation and the countdown. It is null until onCreate
         * runs.
         */
        public TextView messageView;
        /**
         * Created once in onCreate and then reused, so rebuilding the view does not add a second
         * update listener. It is started in onCreate and onStart and cancelled in onStop.
         */
        ValueAnimator animator;
        CountDownTimer timer;
        /**
         * dismissLoading reads this to decide whether dismiss may be called.
         */
        private Context context;

        /**
         * Passed to setCancelable in onCreate; outside touches never cancel, whatever this value
         * is.
         */
        private boolean cancelable;

        public LoadingDialog(Context context, String message, boolean cancelable) {
            super(context, R.style.umsmpospi_umsDialogProgressbarStyle);
            this.message = message;
            this.context = context;
            this.cancelable = cancelable;
        }

        /**
         * Each frame is three characters wide, padded with spaces, so the message keeps the same
         * width while the dots cycle.
         */
        private String[] dots = new String[]{".  ", ".. ", "..."};

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Makes the window wrap its content and centers it on screen.
            getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;

            setContentView(R.layout.umsmpospi_dialog_progressbar);
            messageView = (TextView) findViewById(R.id.msg);
            // Landscape uses the pad dimension in pixels; otherwise the text uses a fixed 14sp.
            if(ScreenUtil.getScreenWidth()>ScreenUtil.getScreenHeight()){
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.umsmpospi_pad_large_size));
            }else{
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            // Only this exact literal switches to a 91-second countdown; any other text, even the
            // same words with a suffix, animates dots instead. equals is called on message, so it
            // must be non-null.
            if (message.equals("交易处理中")) {
                // 倒计时显示剩余秒数
                if (timer == null) {
                    // Ticks every 1000 ms over 91000 ms. l / 1000 truncates, so 90999 ms remaining
                    // shows as 90s, and the label takes the message field, so setMessage changes
                    // the text before the seconds.
                    new CountDownTimer(91 * 1000, 1000) {
                        @Override
                        public void onTick(long l) {
                            messageView.setText(message + " " + l / 1000 + "s");
                        }

                        @Override
                        public void onFinish() {
                            this.cancel();
                        }
                    }.start();
                }
            } else {
                if (animator == null) {
                    // Animates the integers 0 to 3 each second and repeats forever. index % 3 maps
                    // 0, 1 and 2 to one, two and three dots, and 3 wraps back to one dot.
                    animator = ValueAnimator.ofInt(0, 3).setDuration(1000);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int index = (int) valueAnimator.getAnimatedValue();
                            // The dialog's own message field is used here, and setMessage
                            // updates it, so new text is kept on later frames and ticks.
                            messageView.setText(message + dots[index % dots.length]);
                        }
                    });
                }

                // Started here on the first show; onStart checks isStarted, so the same animator
                // is not started twice.
                animator.start();
            }
            setCancelable(cancelable);
            setCanceledOnTouchOutside(false);
        }

        /**
         * Declared after its first use, which Java allows. It starts as the constructor's message
         * and setMessage replaces it.
         */
        private String message;

        /**
         * Shows the new text at once without dots or seconds, and the next animation frame or
         * countdown tick appends them again. messageView must exist, so this works only after the
         * dialog has been created.
         */
        public void setMessage(String message) {
            this.message = message;
            messageView.setText(message);
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Restarts the dots when the dialog is shown again after onStop cancelled them. In the
            // countdown branch animator stays null, so nothing happens.
            if (animator != null && !animator.isStarted()) {
                animator.start();
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            // Stops the infinite animation when the dialog stops, so frames no longer update a
            // hidden view.
            if (animator != null) {
                animator.cancel();
            }
        }
    }

}
