/*
 * Base for update-screen widgets that wrap one Android View. Subclasses supply the view through
 * getView, and setId and setVisibility forward to it only when getView returns non-null.
 * newConfirmButton builds the white-text confirm button, with rounded backgrounds coloured from
 * ViewTheme's static fields.
 */
package com.lanvelor.fnsdk.core.update;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lanvelor.fnsdk.core.update.util.ScreenUtil;

public abstract class ViewBase {

    protected Context context = null;

    public ViewBase(Context context) {
        this.context = context;
    }

    /**
     * 获取view
     *
     * @return
     */
    public abstract View getView();

    /**
     * 设置view id
     *
     * @param id
     */
    public void setId(int id) {
        // getView is called once for the null test and again for the call, so a subclass should
        // return the same instance each time.
        if (getView() != null) {
            getView().setId(id);
        }
    }

    /**
     * 隐藏或显示view
     *
     * @param visibility
     */
    public void setVisibility(int visibility) {
        if (getView() != null) {
            getView().setVisibility(visibility);
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Only the context reference is dropped; the wrapped view stays with the subclass.
        context = null;
    }

    public static Button newConfirmButton(Context context, String text, int size) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        // size is treated as a dpi value and converted to pixels, so the text scales with screen
        // density.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpiToPx(size));
        button.setPadding(0, 0, 0, 0);

        // The colours are read from ViewTheme at call time, so ViewTheme.setThemeId must run
        // before a button is built for the theme to apply to it.
        GradientDrawable bgDisabled = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ViewTheme.colorPrimaryShallow, ViewTheme.colorPrimaryShallow});
        bgDisabled.setCornerRadius(ScreenUtil.dpiToPx(6.0F));

        GradientDrawable bgPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ViewTheme.colorPrimary, ViewTheme.colorPrimary});
        bgPressed.setCornerRadius(ScreenUtil.dpiToPx(6.0F));

        // StateListDrawable uses the first state that matches, so pressed and disabled must come
        // before the empty default state.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{android.R.attr.state_pressed}, bgPressed);
        state.addState(new int[]{-android.R.attr.state_enabled}, bgDisabled);
        // An enabled button that is not pressed draws the same primary colour.
        state.addState(new int[]{}, bgPressed);

        button.setBackgroundDrawable(state);

        return button;
    }
}
