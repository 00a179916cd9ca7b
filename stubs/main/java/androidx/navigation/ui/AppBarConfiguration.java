/*
 * Keeps only the top-level destination ids, unlike the library's class, which also holds a drawer
 * layout and a fallback Up listener.
 */
package androidx.navigation.ui;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the navigation library's AppBarConfiguration: the top-level destinations, which
 * show no Up button.
 */
public final class AppBarConfiguration {
    private final Set<Integer> topLevelDestinations;

    private AppBarConfiguration(Set<Integer> topLevelDestinations) {
        this.topLevelDestinations = topLevelDestinations;
    }

    public Set<Integer> getTopLevelDestinations() {
        return topLevelDestinations;
    }

    public static final class Builder {
        private final Set<Integer> topLevelDestinations = new HashSet<>();

        public Builder(int... topLevelDestinationIds) {
            for (int id : topLevelDestinationIds) {
                topLevelDestinations.add(id);
            }
        }

        public AppBarConfiguration build() {
            return new AppBarConfiguration(topLevelDestinations);
        }
    }
}
