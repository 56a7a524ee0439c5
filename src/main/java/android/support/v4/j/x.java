/*
 * Wraps an object that, from API level 20 on, is cast to the platform WindowInsets, and exposes
 * its system-window insets with fallbacks for older releases. Instances come only from the
 * package-level static a(Object), which wraps a non-null object, and from g and the four-int a,
 * which wrap the new WindowInsets the platform returns. The static a(x) unwraps back to the held
 * object. Below API 20 the getters yield 0 or false, and the copy-making methods yield null.
 */
package android.support.v4.j;

import android.os.Build;
import android.view.WindowInsets;

public class x {
    /**
     * Cast to WindowInsets only inside the version checks below; equals and hashCode treat it as a
     * plain Object and handle null.
     */
    private final Object a;

    private x(Object windowInsetsObj) {
        this.a = windowInsetsObj;
    }

    public int a() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 20) {
            result = ((WindowInsets) this.a).getSystemWindowInsetLeft();
        }
        return result;
    }

    public int b() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 20) {
            result = ((WindowInsets) this.a).getSystemWindowInsetTop();
        }
        return result;
    }

    public int c() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 20) {
            result = ((WindowInsets) this.a).getSystemWindowInsetRight();
        }
        return result;
    }

    public int d() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 20) {
            result = ((WindowInsets) this.a).getSystemWindowInsetBottom();
        }
        return result;
    }

    public boolean e() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 20) {
            result = ((WindowInsets) this.a).hasSystemWindowInsets();
        }
        return result;
    }

    public boolean f() {
        boolean result = false;
        // Gated on 21 rather than 20 like the other members, so on API 20 this reports false even
        // when the insets were consumed.
        if (Build.VERSION.SDK_INT >= 21) {
            result = ((WindowInsets) this.a).isConsumed();
        }
        return result;
    }

    /**
     * Returns a new wrapper around the platform's consumed copy instead of changing this one, or
     * null below API 20.
     */
    public x g() {
        x result = null;
        if (Build.VERSION.SDK_INT >= 20) {
            result = new x(((WindowInsets) this.a).consumeSystemWindowInsets());
        }
        return result;
    }

    public x a(int systemWindowInsetLeft, int systemWindowInsetTop, int systemWindowInsetRight, int systemWindowInsetBottom) {
        x result = null;
        if (Build.VERSION.SDK_INT >= 20) {
            result = new x(((WindowInsets) this.a).replaceSystemWindowInsets(systemWindowInsetLeft, systemWindowInsetTop, systemWindowInsetRight, systemWindowInsetBottom));
        }
        return result;
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            // Two wrappers are equal when both hold null or when the held objects are equal.
            // Equality therefore follows the wrapped insets, not wrapper identity, and hashCode
            // matches this by giving 0 for null.
            if (this.a == null) {
                if (((x) o).a != null) {
                    result = false;
                }
            } else {
                result = this.a.equals(((x) o).a);
            }
        }
        return result;
    }

    @Override // java.lang.Object
    public int hashCode() {
        if (this.a == null) {
            return 0;
        }
        return this.a.hashCode();
    }

    static x a(Object windowInsetsCompat) {
        x result = null;
        // Null in gives null out, so no wrapper ever holds null.
        if (windowInsetsCompat != null) {
            result = new x(windowInsetsCompat);
        }
        return result;
    }

    /**
     * Inverse of the wrapper above: null maps to null.
     */
    static Object a(x compat) {
        Object result = null;
        if (compat != null) {
            result = compat.a;
        }
        return result;
    }
}
