/*
 * Declares an empty public class with no fields or methods.
 */
package com.tencent.wecomic.util;

public class Placeholder {
}
