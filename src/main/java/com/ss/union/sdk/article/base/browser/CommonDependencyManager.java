/*
 * Loads an optional CommonDependency implementation by class name once, in the static initializer,
 * and hands out proxies that forward calls to it. Callers of getProxy always get a usable object.
 * When the class is absent, fails to construct or is not a CommonDependency, or a forwarded call
 * throws, the proxy returns the return type's default value instead.
 */
package com.ss.union.sdk.article.base.browser;

import com.ss.union.core.base.CommonDependency;
import com.ss.union.network.Logger;
import com.ss.union.network.PushSupport;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CommonDependencyManager {
    /**
     * Stays null if loading fails; every proxy reads it at call time rather than at creation.
     */
    private static CommonDependency commonHandler;
    private static InvocationHandler proxyHandler;

    static {
        if (PushSupport.classExists("com.ss.union.sdk.common.a")) {
            try {
                Object obj = Class.forName("com.ss.union.sdk.common.a").newInstance();
                if (obj instanceof CommonDependency) {
                    commonHandler = (CommonDependency) obj;
                }
            } catch (Throwable th) {
                Logger.w("CommonDependencyManager", "load CommonDependencyHandler exception: " + th);
            }
        }
        // Forwards every call to the loaded handler, or returns null (zero or false for a primitive
        // return type) when it is missing or fails
        proxyHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (CommonDependencyManager.commonHandler == null) {
                    return emptyResult(method);
                }
                try {
                    // Exceptions thrown by the target arrive wrapped by Method.invoke and are
                    // swallowed along with any reflection failure.
                    return method.invoke(CommonDependencyManager.commonHandler, args);
                } catch (Throwable th) {

                }
                return emptyResult(method);
            }
        };
    }

    // A primitive return type cannot take null, so its zero value stands in.
    private static Object emptyResult(Method method) {
        Class<?> type = method.getReturnType();
        // Slot 0 of a new one-element array of the return type holds that type's default, for
        // example 0 for int or false for boolean; void and object types give null.
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    /**
     * Each call makes a new proxy, but all of them share the single handler and therefore behave
     * the same.
     */
    public static CommonDependency getProxy() {
        return (CommonDependency) Proxy.newProxyInstance(CommonDependencyManager.class.getClassLoader(), new Class[]{CommonDependency.class}, proxyHandler);
    }
}
