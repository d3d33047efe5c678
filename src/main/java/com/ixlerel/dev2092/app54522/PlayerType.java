/*
 * Kinds of player; streaming is the only one defined.
 */
package com.ixlerel.dev2092.app54522;

public enum PlayerType { STREAM }
