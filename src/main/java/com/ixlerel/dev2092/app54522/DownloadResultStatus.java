package com.ixlerel.dev2092.app54522;

/** How a track-info lookup ended; ERROR also covers a statistics page that could not be read. */
public enum DownloadResultStatus { SUCCESS, ERROR, CANCELLED }
