/*
 * Builds in code, without layout resources, the permission dialog that FNGrantActivity shows. The
 * constructor makes the dialog modal. buildContentView creates a DialogViews holder, and the
 * chained setters title, message, btnCancel and btnOk fill in its views. buildLayoutParams sizes
 * the content. Button taps reach onCancelClicked and onSettingsClicked. These do nothing here, and
 * the caller overrides them to act on the user's choice.
 */
package com.lanvelor.fnsdk.core.util.permission;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvelor.fnsdk.core.util.DensityUtil;
import com.lanvelor.fnsdk.core.util.SdkDialogTemplate;

public class GrantDialog extends SdkDialogTemplate {

    /**
     * Created in buildContentView; the text setters dereference it, so they only work after the
     * content view has been built.
     */
    private DialogViews viewHolder;


    public GrantDialog(Context context) {
        super(context);
        // Turns off back-press and outside-touch cancelling on the underlying dialog, leaving the
        // two buttons as the way to close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected View buildContentView(Context context) {

        viewHolder = new DialogViews(context);
        return viewHolder.getRootView();
    }

    @Override
    protected FrameLayout.LayoutParams buildLayoutParams(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Width is fixed at 380dp converted to pixels, height follows the content, and the content
        // is centred in its parent.
        params.width = DensityUtil.dp2px(context, 380);
        params.gravity = Gravity.CENTER;
        return params;

    }

    /**
     * Each setter returns this so calls can be chained, as FNGrantActivity does before show().
     */
    public GrantDialog title(String value){
        viewHolder.titleView.setText(value);
        return this;
    }

    public GrantDialog message(String value){
        viewHolder.messageView.setText(value);
        return this;
    }

    public GrantDialog btnCancel(String value){
        viewHolder.cancelButton.setText(value);
        return this;
    }

    public GrantDialog btnOk(String value){
        viewHolder.okButton.setText(value);;
        return this;
    }



    /**
     * Empty hooks called from DialogViews.onClick; callers override them in an anonymous subclass.
     */
    void onCancelClicked() {
    }

    void onSettingsClicked() {
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }

    /**
     * Holds the dialog's views and handles both their clicks and the colour change while a button
     * is pressed.
     */
    private class DialogViews implements View.OnClickListener, View.OnTouchListener {
        private final String colorTitle = "#131313";
        private final String colorMessage = "#313030";
        private final String colorAccent = "#efae0b";
        private final String colorAccentDark = "#c6910c";
        private final String colorOrange = "#FF9800";
        private final String colorDark = "#252424";
        private final String colorGray = "#757575";
        private final String colorWhite = "#ffffff";

        /**
         * Ids only need to be distinct within this RelativeLayout so the BELOW rules can refer to
         * sibling views.
         */
        private final int idTitle = 0x01;
        private final int idMessage = 0x02;
        private final int idOkButton = 0x03;
        private final int idCancelButton = 0x04;
        private final int idDivider = 0x05;
        private final int idButtonDivider = 0x06;
        private Context context;

        View rootView;
        TextView titleView;
        TextView messageView;
        Button okButton;
        Button cancelButton;

        public DialogViews(Context context) {
            this.context = context;

            RelativeLayout.LayoutParams related = null;

            RelativeLayout root = new RelativeLayout(context);

            // Two equal white stops give a plain white background; the corner radii are raw pixel
            // values, not dp.
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                    parseColor(colorWhite), parseColor(colorWhite)});
            g.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
            root.setBackgroundDrawable(g);

            int padding = DensityUtil.dp2px(context, 10);
            root.setPadding(padding, padding, padding, padding);
            root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // 标题
            titleView = new TextView(context);
            titleView.setId(idTitle);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            titleView.setTextColor(parseColor(colorTitle));

            related = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            related.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            related.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            root.addView(titleView, related);


            //分隔线
            View divider = new View(context);
            divider.setId(idDivider);
            divider.setBackgroundColor(parseColor(colorAccent));
            // A thin accent line under the title, with the 10dp padding as space above and below
            // it.
            related = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 0.5f));
            related.addRule(RelativeLayout.BELOW, idTitle);
            related.setMargins(0, padding, 0, padding);
            root.addView(divider, related);

            messageView = new TextView(context);
            messageView.setId(idMessage);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            messageView.setTextColor(parseColor(colorMessage));
            related = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            related.addRule(RelativeLayout.BELOW, idDivider);
            related.setMargins(DensityUtil.dp2px(context, 5), 0, 0, 0);
            root.addView(messageView, related);


            // Button row below the message: cancel and ok each take weight 1 of the sum 2, and a
            // fixed 0.5dp unweighted divider sits between them.
            final LinearLayout layButton = new LinearLayout(context);
            layButton.setOrientation(LinearLayout.HORIZONTAL);
            layButton.setWeightSum(2);
            related = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 40));
            related.addRule(RelativeLayout.BELOW, idMessage);
            related.setMargins(DensityUtil.dp2px(context, 5), 0, 0, 0);

            related.setMargins(0, DensityUtil.dp2px(context, 20), 0, 0);
            root.addView(layButton, related);


            cancelButton = new Button(context);
            cancelButton.setId(idCancelButton);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // Default labels, replaced when the caller sets texts through btnCancel and btnOk.
            cancelButton.setText("取消");
            cancelButton.setTextColor(parseColor(colorGray));
            cancelButton.setBackgroundDrawable(null);
            cancelButton.setOnClickListener(this);
            // Registered for both touch and click; onTouch returns false so the click still fires
            // after the colour change.
            cancelButton.setOnTouchListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            layButton.addView(cancelButton, params);

            View btnDivider = new View(context);
            btnDivider.setId(idButtonDivider);
            btnDivider.setBackgroundColor(parseColor(colorGray));
            params = new LinearLayout.LayoutParams(DensityUtil.dp2px(context,0.5f),LayoutParams.MATCH_PARENT);
            params.setMargins(0,DensityUtil.dp2px(context,8),0,DensityUtil.dp2px(context,8));
            layButton.addView(btnDivider,params);

            okButton = new Button(context);
            okButton.setId(idOkButton);
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            okButton.setText("设置");
            okButton.setTextColor(parseColor(colorAccent));
            okButton.setBackgroundDrawable(null);
            okButton.setOnClickListener(this);
            okButton.setOnTouchListener(this);
            params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            layButton.addView(okButton, params);

            rootView = root;
        }

        View getRootView() {
            return rootView;
        }

        /**
         * Color.parseColor throws on a malformed string, so the colour constants must stay in
         * #RRGGBB form.
         */
        private int parseColor(String color) {
            return Color.parseColor(color);
        }

        /**
         * Routes each button to its hook on the enclosing dialog; the other views have no click
         * listener.
         */
        @Override
        public void onClick(View view) {
            if (view == cancelButton) {
                onCancelClicked();
            } else if (view == okButton) {
                onSettingsClicked();
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A press turns the text orange, and a release restores each button's own colour, gray
            // for cancel and accent for ok; other actions leave the colour as it is.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (view == cancelButton) {
                        cancelButton.setTextColor(parseColor(colorOrange));
                    } else if (view == okButton) {
                        okButton.setTextColor(parseColor(colorOrange));
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (view == cancelButton) {
                        cancelButton.setTextColor(parseColor(colorGray));
                    } else if (view == okButton) {
                        okButton.setTextColor(parseColor(colorAccent));
                    }
                    break;
                default:
                    break;
            }
            // Returning false leaves the event to the button, so its normal click handling still
            // runs.
            return false;
        }
    }
}
