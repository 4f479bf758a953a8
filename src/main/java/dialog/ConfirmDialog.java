/*
 * Builds a confirm dialog entirely in code: a vertical layout holding a title, a content text and
 * a right-aligned row of two buttons. The setters restyle those views and return the dialog so
 * calls chain, but setOnButtonClickListeners returns nothing and so has to end a chain. A click
 * only runs the given Runnable; nothing here dismisses the dialog, so a Runnable that should close
 * it must do that itself.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title, a text and two buttons: the left button runs the first listener, the right one the
 * second.
 */
public class ConfirmDialog extends Dialog {

    private final TextView title;
    private final TextView content;
    private final Button leftButton;
    private final Button rightButton;

    /**
     * All four views are created once here and kept in final fields, so every setter only restyles
     * an existing view.
     */
    public ConfirmDialog(Context context) {
        super(context);
        title = new TextView(context);
        content = new TextView(context);
        leftButton = new Button(context);
        rightButton = new Button(context);
        LinearLayout buttons = new LinearLayout(context);
        // END pushes the buttons to the trailing edge, so when the left one is gone the right one
        // still sits in the corner.
        buttons.setGravity(Gravity.END);
        buttons.addView(leftButton);
        buttons.addView(rightButton);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These are raw pixels, not dp.
        layout.setPadding(48, 48, 48, 24);
        layout.addView(title);
        layout.addView(content);
        layout.addView(buttons);
        setContentView(layout);
    }

    // Style 1 is the two-button confirm; any other style shows the right button alone.
    public ConfirmDialog setDialogStyle(int style) {
        // GONE rather than INVISIBLE, so the hidden button leaves no gap in the row.
        leftButton.setVisibility(style == 1 ? View.VISIBLE : View.GONE);
        return this;
    }

    public ConfirmDialog setButtonTexts(String left, String right) {
        leftButton.setText(left);
        rightButton.setText(right);
        return this;
    }

    public ConfirmDialog setButtonTextColors(int left, int right) {
        leftButton.setTextColor(left);
        rightButton.setTextColor(right);
        return this;
    }

    // Sizes are in sp.
    public ConfirmDialog setTitleTextSize(float size) {
        title.setTextSize(size);
        return this;
    }

    public ConfirmDialog setTitleText(String text) {
        title.setText(text);
        return this;
    }

    public ConfirmDialog setTitleTextColor(int color) {
        title.setTextColor(color);
        return this;
    }

    public ConfirmDialog setContentTextSize(float size) {
        content.setTextSize(size);
        return this;
    }

    // A Gravity value: 3 is left.
    public ConfirmDialog setContentGravity(int gravity) {
        content.setGravity(gravity);
        return this;
    }

    public ConfirmDialog setContentText(String text) {
        content.setText(text);
        return this;
    }

    /**
     * A null Runnable is accepted here and only fails when its button is clicked.
     */
    public void setOnButtonClickListeners(Runnable left, Runnable right) {
        leftButton.setOnClickListener(view -> left.run());
        rightButton.setOnClickListener(view -> right.run());
    }
}
