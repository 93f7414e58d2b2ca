/*
 * Log priorities, verbose through error, that AppLog maps onto Android Log calls.
 */
package com.tencent.wecomic.log;

enum LogLevel {
V, D, I, W, E
}
