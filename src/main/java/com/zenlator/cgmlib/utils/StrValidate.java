package com.zenlator.cgmlib.utils;

public class StrValidate {

    /**
     * True when the text is made of ASCII letters and digits only.
     */
    public static boolean isLetterDigit(String text) {
        // The + rejects empty text; null text throws NullPointerException.
        return text.matches("[a-zA-Z0-9]+");
    }
}
