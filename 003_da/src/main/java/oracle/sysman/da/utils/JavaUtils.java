package oracle.sysman.da.utils;

import java.lang.reflect.Method;

/**
 * JavaUtils - checks what the running JVM offers.
 */
public class JavaUtils {

    /**
     * @return true when the class can be loaded
     */
    public static boolean classExist(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * @param methodName the method with its parameter list, e.g. "canExecute()"
     * @return true when the class declares the method
     */
    public static boolean classMethodExist(String className, String methodName) {
        try {
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.toString().endsWith("." + methodName)) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return false;
    }
}
