/*
 * Numeric keypad view that turns taps on its twelve child buttons into integer codes for one
 * listener. After inflation it looks up the digit, back and done buttons and gives them all one
 * click handler; digits map to 0 to 9, back to 99 and done to 100. With no listener set, taps are
 * ignored.
 */
package com.image.locker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class KeyPad extends LinearLayout {

    /**
     * Filled once in onFinishInflate; order plays no part, since codes come from view ids.
     */
    ArrayList<View> mButtons = new ArrayList<>();
    KeypadListener mKeypadListener;

    public KeyPad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface KeypadListener {
        void onKeyDown(int keyValue);
    }

    public void setKeyPadListener(KeypadListener listener) {
        // Only one listener is kept; a new call replaces the previous one.
        mKeypadListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation has finished, so lookups here rather than in the
        // constructor find them; the layout must contain all twelve ids.
        mButtons.add(findViewById(R.id.one));
        mButtons.add(findViewById(R.id.two));
        mButtons.add(findViewById(R.id.three));
        mButtons.add(findViewById(R.id.four));
        mButtons.add(findViewById(R.id.five));
        mButtons.add(findViewById(R.id.six));
        mButtons.add(findViewById(R.id.seven));
        mButtons.add(findViewById(R.id.eight));
        mButtons.add(findViewById(R.id.nine));
        mButtons.add(findViewById(R.id.zero));
        mButtons.add(findViewById(R.id.back));
        mButtons.add(findViewById(R.id.done));

        for (View button: mButtons) {
            button.setOnClickListener(mClickListener);
        }
    }

    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int value = 0;
            switch(view.getId()) {
                case R.id.one: {
                    value = 1;
                    break;
                }
                case R.id.two: {
                    value = 2;
                    break;
                }
                case R.id.three: {
                    value = 3;
                    break;
                }
                case R.id.four: {
                    value = 4;
                    break;
                }
                case R.id.five: {
                    value = 5;
                    break;
                }
                case R.id.six: {
                    value = 6;
                    break;
                }
                case R.id.seven: {
                    value = 7;
                    break;
                }
                case R.id.eight: {
                    value = 8;
                    break;
                }
                case R.id.nine: {
                    value = 9;
                    break;
                }
                case R.id.zero: {
                    value = 0;
                    break;
                }
                case R.id.back: {
                    // Back and done use codes outside 0 to 9 so the listener can tell them from
                    // digits.
                    value = 99;
                    break;
                }
                case R.id.done: {
                    value = 100;
                    break;
                }
            }

            // Null until setKeyPadListener is called; taps before then are dropped.
            if (mKeypadListener != null) {
                mKeypadListener.onKeyDown(value);
            }
        }
    };
}
