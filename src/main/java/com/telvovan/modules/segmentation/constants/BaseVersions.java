/*
 * Version name reported when a flag is unknown.
 */
package com.telvovan.modules.segmentation.constants;

public class BaseVersions {
    public static final String DEFAULT = "default";
}
