/*
 * Holds integer code-type constants inside the nested CodeType class.
 */
package com.ralvono;

public class VStackConfig {

    public class CodeType {
        public static final int TYPE_EMMA = 1;
    }
}
