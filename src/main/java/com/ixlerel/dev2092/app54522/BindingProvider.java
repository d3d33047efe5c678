package com.ixlerel.dev2092.app54522;

/** Supplies the binder that fills the dashboard tiles. */
public interface BindingProvider {
    ItemBindingUtils getItemBindingUtils();
}
