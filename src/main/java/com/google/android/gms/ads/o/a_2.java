/*
 * Holds seven int constants, s1 through s7, with consecutive values that nothing here reads or
 * changes.
 */
package com.google.android.gms.ads.o;

public final class a_2 {
    public static final int s1 = 2131558603;
    public static final int s2 = 2131558604;
    public static final int s3 = 2131558605;
    public static final int s4 = 2131558606;
    public static final int s5 = 2131558607;
    public static final int s6 = 2131558608;
    public static final int s7 = 2131558609;
}
