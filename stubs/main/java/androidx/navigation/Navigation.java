package androidx.navigation;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import androidx.navigation.fragment.NavHostFragment;

/**
 * Stand-in for the navigation library's Navigation: finds the NavController of the host fragment
 * with the given id.
 */
public final class Navigation {
    private Navigation() {
    }

    public static NavController findNavController(Activity activity, int viewId) {
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(viewId);
        if (!(fragment instanceof NavHostFragment)) {
            throw new IllegalStateException("View " + viewId + " does not have a NavController set");
        }
        return ((NavHostFragment) fragment).getNavController();
    }
}
