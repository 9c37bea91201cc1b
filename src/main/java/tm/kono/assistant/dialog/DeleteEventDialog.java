/*
 * Builds a full-width confirm dialog whose height follows its content, and wires its two buttons
 * once onCreate has set the layout.
 */
package tm.kono.assistant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import tm.kono.assistant.R;

/**
 * Asks before an event is deleted. The delete button runs the given listener, which is expected to
 * dismiss the dialog; cancel only dismisses.
 */
public class DeleteEventDialog extends Dialog {

    private View.OnClickListener onDeleteClickListener;

    public DeleteEventDialog(Context context, View.OnClickListener onDeleteClickListener) {
        // Theme_Translucent_NoTitleBar drops the title bar and the window background. The next
        // line stretches the window to full width.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.onDeleteClickListener = onDeleteClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_event);

        // The caller's listener receives the button's View, not the dialog. It must keep its own
        // reference to the dialog to dismiss it.
        findViewById(R.id.delete_event_delete_button).setOnClickListener(onDeleteClickListener);
        findViewById(R.id.delete_event_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
