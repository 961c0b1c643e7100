// Replacement of the Android Support Library's Fragment: the framework Fragment and its
// FragmentManager do the work.
package android.support.v4.app;

/**
 * The library's Fragment is its own class, not a subclass of the framework Fragment as here.
 */
public class Fragment extends android.app.Fragment {
}
