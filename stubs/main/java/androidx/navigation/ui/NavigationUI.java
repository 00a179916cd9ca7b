package androidx.navigation.ui;

import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import androidx.navigation.NavController;

/**
 * Stand-in for the navigation library's NavigationUI: the action bar's title and the bottom bar's
 * checked item follow the destination, and choosing a bottom bar item navigates to it.
 */
public final class NavigationUI {
    private NavigationUI() {
    }

    public static void setupActionBarWithNavController(final AppCompatActivity activity, NavController navController,
                                                       final AppBarConfiguration configuration) {
        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(NavController controller, int destinationId, CharSequence label) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar == null) return;
                if (label != null) actionBar.setTitle(label);
                actionBar.setDisplayHomeAsUpEnabled(!configuration.getTopLevelDestinations().contains(destinationId));
            }
        });
    }

    public static void setupWithNavController(final BottomNavigationView bottomNavigationView, final NavController navController) {
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The library navigates with launchSingleTop and pops back to the start
                // destination, and it returns false for an unknown id; this stub navigates
                // plainly, and an unknown id throws.
                navController.navigate(item.getItemId());
                return true;
            }
        });
        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(NavController controller, int destinationId, CharSequence label) {
                MenuItem item = bottomNavigationView.getMenu().findItem(destinationId);
                if (item != null) item.setChecked(true);
            }
        });
    }
}
