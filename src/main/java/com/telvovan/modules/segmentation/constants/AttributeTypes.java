/*
 * Names of the attribute types, numeric or text, compared as plain strings.
 */
package com.telvovan.modules.segmentation.constants;

public class AttributeTypes {
    public static final String STRING = "STRING";
    public static final String NUMBER = "NUMBER";
}
