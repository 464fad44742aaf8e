/*
 * Forwards calls to WebView.loadDataWithBaseURL without re-entering a subclass override, and reads
 * objects reflectively. On the hook path, pauseHook raises a per-thread depth,
 * nativeInvokeCallOriginalVoidMethod runs WebView's own implementation through Handle's method
 * handle, and unpauseHook lowers the depth. On the reflection path, Type.forName finds a class,
 * getter, method or dataGetter gives a MethodInfo, Instance.of wraps an object with its runtime
 * class, and the invoke extensions call the method and cast the result. Every lookup and
 * reflective call returns a caught Throwable as an Unexpected Failure instead of throwing.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * The hook part of this object stands in for a native runtime. On the JVM nothing is hooked
 * natively: a WebView is hooked when it is a WebView_Hooks subclass, and the original
 * loadDataWithBaseURL is called non-virtually through a method handle, so the override is not
 * entered again.
 *
 * The reflection part reads platform objects whose classes the SDK does not link against, such as
 * the native ads of parseAd.
 */
internal object Runtime {
    /**
     * 1 calls through the WebView, 2 calls the original method. Always 2 here, since calling
     * through the WebView would enter the override again.
     */
    val originalCallPolicy: Int = 2

    /**
     * Marks the handle while a forwarded call runs; each call is paired with unpauseHook on the
     * same handle.
     */
    fun pauseHook(handle: Handle) {
        // depth is a ThreadLocal, so a pause on one thread does not affect another, and nested
        // pauses count up: two pauses leave depth 2 until two unpauses.
        handle.depth.set(handle.depth.get() + 1)
    }

    fun unpauseHook(handle: Handle) {
        // Lowers by one with no check, so pause and unpause calls must balance on each thread.
        handle.depth.set(handle.depth.get() - 1)
    }

    /**
     * Calls WebView.loadDataWithBaseURL itself on receiver, which must be a WebView_Hooks, with
     * arguments in that method's parameter order. Exceptions propagate to the caller.
     */
    fun nativeInvokeCallOriginalVoidMethod(handle: Handle, receiver: Any, arguments: Array<out Any?>) {
        // invokeWithArguments spreads the array after the receiver. The handle's type is
        // (WebView_Hooks, five Strings) returning void, so arguments must be exactly five strings
        // or nulls. Otherwise it throws WrongMethodTypeException or ClassCastException.
        handle.original.invokeWithArguments(receiver, *arguments)
    }

    /**
     * The hook stash: the original loadDataWithBaseURL as a non-virtual method handle, looked up
     * on first use, and the pause depth of each thread.
     */
    class Handle {
        /**
         * The lookup runs on the first forwarded call. Kotlin's synchronized lazy gives concurrent
         * first calls one shared handle. A lookup that throws is not cached, so the next access
         * tries again.
         */
        internal val original: MethodHandle by lazy {
            // findSpecial needs a lookup whose class is the special caller, which privateLookupIn
            // supplies. The resulting handle is bound to WebView's implementation, so the call
            // skips WebView_Hooks' override.
            MethodHandles.privateLookupIn(WebView_Hooks::class.java, MethodHandles.lookup())
                .findSpecial(
                    WebView::class.java,
                    "loadDataWithBaseURL",
                    MethodType.methodType(
                        Void.TYPE,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                    ),
                    WebView_Hooks::class.java,
                )
        }

        internal val depth: ThreadLocal<Int> = ThreadLocal.withInitial { 0 }
    }

    /**
     * A class found at runtime; name is the one used in error descriptions.
     */
    class Type(val name: String, val jvmClass: Class<*>) {
        fun describe(): String = ClassLabel.format(Parser.TypeDescriptor(name, jvmClass))

        /**
         * Looks up the public method called name that takes no parameters.
         */
        fun getter(name: String): Result<MethodInfo, Error> = method(name, arrayOf())

        /**
         * Looks up the public method called name with these parameter types, declared or inherited.
         */
        fun method(name: String, parameterTypes: Array<Class<*>>): Result<MethodInfo, Error> =
            try {
                // getMethod finds public methods only, inherited ones included; when none matches
                // it throws NoSuchMethodException, which becomes an Unexpected Failure.
                Result.Success(MethodInfo(false, jvmClass.getMethod(name, *parameterTypes)))
            } catch (t: Throwable) {
                Result.Failure(Error.Unexpected.fromThrowable(t))
            }

        /**
         * Meta ads expose their fields on the ad object itself, so their data getter returns the
         * instance it is called on. It is a namespaced (static) method, which invoke calls with the
         * instance as its first argument.
         */
        fun dataGetter(): Result<MethodInfo, Error> =
            try {
                // @JvmStatic makes adData a real static method on Runtime's class. invoke
                // therefore passes the ad object as its argument and gets the same object back.
                Result.Success(MethodInfo(true, Runtime::class.java.getMethod("adData", Any::class.java)))
            } catch (t: Throwable) {
                Result.Failure(Error.Unexpected.fromThrowable(t))
            }

        companion object {
            /**
             * Looks the class up without initialising it. A null loader (an object of a system
             * class, or a loader that could not be read) means the SDK's own loader.
             */
            fun forName(className: String, loader: ClassLoader?): Result<Type, Error> =
                try {
                    // Passing false means the class's static initialisers do not run during the
                    // lookup; they run on its first use.
                    Result.Success(Type(className, Class.forName(className, false, loader ?: Runtime::class.java.classLoader)))
                } catch (t: Throwable) {
                    Result.Failure(Error.Unexpected.fromThrowable(t))
                }
        }
    }

    /**
     * An object read at runtime with its type. value is null only for an instance of a null result.
     */
    class Instance(val type: Type, val value: Any?) {
        fun describe(): String = "instance of " + type.describe()

        companion object {
            /**
             * The type is the object's runtime class, "None" as name when it has no canonical name.
             */
            fun of(value: Any?): Result.Success<Instance> {
                // A null value gets Any as its type, so the instance still has a type that
                // describe can print.
                val jvmClass: Class<*> = value?.javaClass ?: Any::class.java
                // canonicalName is null for anonymous and local classes, so those are named
                // "None".
                return Result.Success(Instance(Type(jvmClass.canonicalName ?: "None", jvmClass), value))
            }
        }
    }

    /**
     * The data getter of Type: the ad object is its own data object.
     */
    @JvmStatic
    fun adData(instance: Any?): Any? = instance
}

/**
 * Calls the method on instance (a static method gets instance as its first argument) and casts the
 * result with cast. A missing method, a throw or a result of another type than resultType gives a
 * Failure; a null result gives Success(null). Being an extension of Method?, it is chosen over
 * Method.invoke for a nullable method.
 */
internal fun <T> Method?.invoke(
    instance: Runtime.Instance,
    args: Array<out Any?>,
    resultType: Class<T>,
    cast: (Any?, Class<T>) -> Result<T?, Unit>,
): Result<T?, Error> {
    // A null method becomes a Failure instead of a throw, and the message names the instance.
    val method: Method = this
        ?: return Result.Failure(Error.Unexpected.fromThrowable(NoSuchMethodException("No method on ${instance.describe()}")))
    return try {
        // This makes public methods of non-public classes callable, such as a public getter on a
        // package-private class, which would otherwise raise IllegalAccessException.
        method.isAccessible = true
        // A static method takes the instance as its first parameter, ahead of args; this is how
        // adData receives the ad.
        val raw = if (Modifier.isStatic(method.modifiers)) {
            method.invoke(null, instance.value, *args)
        } else {
            method.invoke(instance.value, *args)
        }
        // cast makes the type check. Its Failure is turned into a ClassCastException that names
        // the returned class (null for a null raw), the method and resultType.
        when (val casted = cast(raw, resultType)) {
            is Result.Success -> Result.Success(casted.value)
            is Result.Failure -> Result.Failure(
                Error.Unexpected.fromThrowable(
                    ClassCastException("${raw?.javaClass?.name} returned by ${method.name} is not a ${resultType.name}"),
                ),
            )
        }
    } catch (e: InvocationTargetException) {
        // Unwraps the exception thrown inside the called method, so the Failure carries that
        // exception and not the reflection wrapper.
        Result.Failure(Error.Unexpected.fromThrowable(e.targetException ?: e))
    } catch (t: Throwable) {
        // Catches IllegalAccessException, IllegalArgumentException for a wrong argument count or
        // type, NullPointerException for an instance method whose instance.value is null, and
        // anything cast throws.
        Result.Failure(Error.Unexpected.fromThrowable(t))
    }
}

/**
 * Calls the method of this MethodInfo, as Method?.invoke does.
 */
internal fun <T> MethodInfo.invoke(
    instance: Runtime.Instance,
    args: Array<out Any?>,
    resultType: Class<T>,
    cast: (Any?, Class<T>) -> Result<T?, Unit>,
): Result<T?, Error> = method.invoke(instance, args, resultType, cast)
