/*
 * Dialog in the TransparentDialog style, built from the red_dialog layout, that offers a title, a
 * message and up to two buttons. Both buttons start hidden. Each button setter makes its button
 * visible, labels it and attaches the given click handler. Nothing here dismisses the dialog on a
 * click, so the handler must do that if needed.
 */
package kr.dorsania.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import kr.dorsania.R;

public class RedDialog extends Dialog {
    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView cancelButton;

    private Context context;

    private RedSelectCompleteListener redSelectCompleteListener;

    public RedDialog(Context context) {
        super(context, R.style.TransparentDialog);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.red_dialog);

        titleView = (TextView) findViewById(R.id.red_title);
        contentView = (TextView) findViewById(R.id.red_content);

        confirmButton = (TextView) findViewById(R.id.red_confirm);
        cancelButton = (TextView) findViewById(R.id.red_cancel);

        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Overridden so the title goes into the layout's own title view rather than the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setMessage(String msg) {
        contentView.setText(msg);
    }

    public void setRedSelectCompleteListener(RedSelectCompleteListener listener) {
        redSelectCompleteListener = listener;
    }

    /**
     * Calling this again replaces the label and the listener.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(text);
        confirmButton.setOnClickListener(listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(text);
        cancelButton.setOnClickListener(listener);
    }

    interface RedSelectCompleteListener {

    }
}
