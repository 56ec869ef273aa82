package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment: a framework Fragment, shown through the activity's
 * framework fragment manager.
 */
public class Fragment extends android.app.Fragment {
}
