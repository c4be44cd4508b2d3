/*
 * Rejects null initialization arguments with IllegalArgumentException, whether the array itself or
 * any element is null; an empty argument list passes.
 */
package com.bytedance.react.utils;

/**
 * description: 参数校验工具类
 */
public class CheckUtils {

    public static void checkInitParam(Object... objects) {
        if (objects == null) {
            throw new IllegalArgumentException("该初始化参数不能为null！");
        }
        for (Object obj : objects) {
            if (obj == null) {
                throw new IllegalArgumentException("该初始化参数不能为null！");
            }
        }
    }

}
