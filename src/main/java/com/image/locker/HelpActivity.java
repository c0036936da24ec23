/*
 * Shows the help screen: a toolbar with an up button and a text view filled from the raw help
 * resource. The text is read line by line and shown only if the whole read succeeds. A low-memory
 * callback raises the shared flag that the application's background getter checks.
 */
package com.image.locker;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpActivity extends BaseActivity {

    TextView mHelpContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.image.locker.R.layout.activity_help);
        init();

        addInset();
    }

    private void init() {
        Toolbar toolbar = findViewById(com.image.locker.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The text view must be looked up before readRawTextFile, which writes into it.
        mHelpContent = findViewById(com.image.locker.R.id.help_content);
        readRawTextFile();
    }

    private String readRawTextFile() {
        InputStream help = getResources().openRawResource(com.image.locker.R.raw.help);
        InputStreamReader inputreader = new InputStreamReader(help);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder text = new StringBuilder();
        String line;
        try (buffreader) {
            while ((line = buffreader.readLine()) != null) {
                // readLine strips line endings, so a newline is added back after every line,
                // including the last.
                text.append(line).append('\n');
            }
            mHelpContent.setText(text);
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    @Override
    public void onLowMemory() {
        Utils.LOW_ON_MEMORY = true;
        super.onLowMemory();
    }
}
