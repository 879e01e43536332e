/*
 * Small replacement for the AndPermission library, which no registry here serves.
 */
package com.yanzhenjie.permission;

public interface Action<T> {
    void onAction(T data);
}
