/*
 * Shows the incoming text in an editor and, on send, wraps the edited text in a MsgEditText and
 * sends it through the current session before closing.
 */
package com.rentevio.ik;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgEditText;
import com.webluo.ikv3.R;

/**
 * Edits the text the PC sent (extra "content") and sends the result back.
 */
public class TextEditorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);
        final EditText editor = (EditText) findViewById(R.id.editor);
        editor.setText(getIntent().getStringExtra("content"));
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgEditText msg = new MsgEditText();
                msg.content = editor.getText().toString();
                // If the service is not running, sendMsg drops the message but the activity still
                // finishes, so the edit is lost.
                sendMsg(msg);
                finish();
            }
        });
    }
}
