/*
 * Unlike the library's NavHostFragment, this stub ignores app:defaultNavHost and does not restore
 * the navigation state after recreation.
 */
package androidx.navigation.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;
import androidx.navigation.R;

/**
 * Stand-in for the navigation library's NavHostFragment: the layout's host of the graph named by
 * app:navGraph. It shows the start destination when first created, and every destination's
 * fragment in its own view.
 */
public class NavHostFragment extends Fragment {
    private int graphId;
    private NavController navController;

    @Override
    public void onInflate(@NonNull Context context, @NonNull AttributeSet attrs, @Nullable Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavHostFragment);
        graphId = a.getResourceId(R.styleable.NavHostFragment_navGraph, 0);
        a.recycle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = new NavController(this, graphId);
        if (savedInstanceState == null) {
            navController.navigate(navController.getStartDestination());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());
        frameLayout.setId(getId());
        return frameLayout;
    }

    /**
     * Gives null before onCreate, where the library throws IllegalStateException.
     */
    public NavController getNavController() {
        return navController;
    }
}
