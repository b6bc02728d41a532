/*
 * MatrixCursor whose getLong parses only the leading numeric part of the stored string value.
 */
package com.pelvedex.android.mediaexplorer.Util;

import android.database.MatrixCursor;

public class LongMatrixCursor extends MatrixCursor {

    public LongMatrixCursor(String[] columnNames) {
        // コンストラクタ
        super(columnNames);
    }
    @Override
    public long getLong(int columnIndex) {
        // 文字列の先頭の符号と数字部分だけを取り出してlongに変換する
        String value = super.getString(columnIndex);
        String resultString = new String();
        // Keeps a minus sign at position 0 and the digits after it, stopping at the first other
        // character: "-12ab3" gives -12, while a string with no leading digits leaves "" or "-",
        // which Long.valueOf rejects with NumberFormatException.
        for (int i = 0; i < value.length(); i++) {

            if (i == 0 && value.substring(0, 1).equals("-"))
                resultString = resultString + "-";
            else if (Character.isDigit(value.charAt(i)))
                resultString = resultString + value.charAt(i);
            else break;
        }

        return Long.valueOf(resultString);
    }
}
