package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentManager, as getSupportFragmentManager hands it out.
 * The stand-ins that take it show their fragments through the framework's fragment manager or as
 * dialogs, so it carries nothing.
 */
public class FragmentManager {
}
