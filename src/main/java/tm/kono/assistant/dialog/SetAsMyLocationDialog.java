/*
 * Shows a full-width dialog where the user edits an address and confirms it as home or work. The
 * constructor stores a callback, a type code and an optional prefilled address. onCreate inflates
 * the layout and then setView wires the views. Pressing the set button hands the typed text and
 * the type back through OnSetButtonClickListener and then dismisses the dialog, while the close
 * button only dismisses it.
 */
package tm.kono.assistant.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import tm.kono.assistant.R;

public class SetAsMyLocationDialog extends Dialog {

    public static final int TYPE_HOME = 1001;
    public static final int TYPE_WORK = 1002;

    private Context context;
    private OnSetButtonClickListener onClickListener;
    /**
     * -1 matches neither type constant, and the constructor always overwrites it.
     */
    private int type = -1;
    private String address = "";

    public SetAsMyLocationDialog(Context context, OnSetButtonClickListener onClickListener, int type, String address) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        setCanceledOnTouchOutside(true);
        // The window spans the full width while its height wraps the content.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.onClickListener = onClickListener;
        this.type = type;
        this.address = address;
    }

    public interface OnSetButtonClickListener {
        void onClick(String address, int type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_as_my_home);
        setView();
    }

    private void setView() {
        final EditText addressField = (EditText) findViewById(R.id.address_edit_text);

        // A null or empty address leaves the field as the layout defines it. Otherwise the cursor
        // is placed after the last character, so a 10-character address gets the selection (10,
        // 10).
        if(address != null && !address.isEmpty()){
            addressField.setText(address);
            addressField.setSelection(address.length(), address.length());
        }

        findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = addressField.getText().toString();
                // No check is made here, so an empty string also reaches the listener, together
                // with the type given at construction.
                onClickListener.onClick(input, type);
                dismiss();
            }
        });

        // Only TYPE_WORK swaps the title and button text. Any other value, including TYPE_HOME and
        // -1, keeps the layout's default wording.
        if(type == TYPE_WORK){
            TextView titleView = (TextView)findViewById(R.id.title);
            titleView.setText(context.getResources().getString(R.string.please_input_address_as_my_work));

            TextView setButton = (TextView)findViewById(R.id.set_button);
            setButton.setText(context.getResources().getString(R.string.set_as_my_work));
        }

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
