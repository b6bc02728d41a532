/*
 * Accepts an inserted chunk of text only when every character is an ASCII letter or digit;
 * otherwise the whole chunk is dropped.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 半角英数字以外を禁止するフィルタクラス.
 */
public class AlphanumericInputFilter implements InputFilter {
    // コンストラクタ
    public AlphanumericInputFilter() {
        super();
    }

    /**
     * 入力時の制限.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        if (source.toString().matches("^[a-zA-Z0-9]+$"))
            return source;
        else
            return "";

    }
}
