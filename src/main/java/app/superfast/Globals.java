/*
 * Holds one static flag, false until code sets it, shared by the whole process.
 */
package app.superfast;

public class Globals {
    public static boolean adsshown = false;
}
