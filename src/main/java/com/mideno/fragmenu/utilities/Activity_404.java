package com.mideno.fragmenu.utilities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mideno.fragmenu.R;

/**
 * Dead-end screen that shows the message given in the "msg" extra.
 */
public class Activity_404 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_404);
        TextView message = findViewById(R.id.msg404);
        message.setText(getIntent().getStringExtra("msg"));
    }
}
