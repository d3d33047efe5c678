package com.ixlerel.dev2092.app54522;

/** The type of the screens' cache-connection field, which is only ever cleared. */
public class CacheItemHolder {
}
