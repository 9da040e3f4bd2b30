package com.evdario.codec;

/** Pass-through stand-in: the text codec is not reproduced, so text is read as stored. */
public class TextDecoder {

    public static String decode(String text) {
        return text;
    }
}
