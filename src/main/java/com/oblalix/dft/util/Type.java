/*
 * Copies a list of strings into a new String array.
 */
package com.oblalix.dft.util;

import java.util.ArrayList;

public class Type {
    public static String[] GetStringArray(ArrayList<String> list) {
        return list.toArray(new String[0]);
    }
}
