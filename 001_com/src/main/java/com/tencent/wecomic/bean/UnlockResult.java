/*
 * Empty class with no fields or methods; instances carry only their type.
 */
package com.tencent.wecomic.bean;

public class UnlockResult {
}
