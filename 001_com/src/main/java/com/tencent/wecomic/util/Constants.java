/*
 * Declares an empty final class with no fields or methods.
 */
package com.tencent.wecomic.util;

public final class Constants {
}
