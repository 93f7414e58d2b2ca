/*
 * Empty class with no fields or methods, so an instance carries no data.
 */
package com.tencent.wecomic.reward.bean;

public class RewardResult {
}
