// Stand-in for an internal class of the Android support library (android.support.v4.app), which can't be had here.
package android.support.v4.app;

public class ap {
}
