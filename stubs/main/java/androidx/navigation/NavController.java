package androidx.navigation;

import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the navigation library's NavController (the library is not served here). It reads
 * a navigation graph from an XML resource: its start destination and its fragment destinations,
 * each with an id, a class and a label. navigate shows a destination's fragment in the host in
 * place of the current one and tells the listeners.
 */
public class NavController {
    private static final int[] DESTINATION_ATTRS = {android.R.attr.label, android.R.attr.name, android.R.attr.id};

    private final Fragment host;
    private final Map<Integer, String> classNames = new HashMap<>();
    private final Map<Integer, CharSequence> labels = new HashMap<>();
    private final List<OnDestinationChangedListener> listeners = new ArrayList<>();
    private int startDestination;
    private int currentDestination;

    public NavController(Fragment host, int graphId) {
        this.host = host;
        XmlResourceParser parser = host.getResources().getXml(graphId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlResourceParser.START_TAG) continue;
                if ("navigation".equals(parser.getName())) {
                    TypedArray a = host.getResources().obtainAttributes(attrs, R.styleable.NavGraphNavigator);
                    startDestination = a.getResourceId(R.styleable.NavGraphNavigator_startDestination, 0);
                    a.recycle();
                } else if ("fragment".equals(parser.getName())) {
                    TypedArray a = host.getResources().obtainAttributes(attrs, DESTINATION_ATTRS);
                    int id = a.getResourceId(2, 0);
                    classNames.put(id, a.getString(1));
                    labels.put(id, a.getText(0));
                    a.recycle();
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read navigation graph " + graphId, e);
        } finally {
            parser.close();
        }
    }

    public int getStartDestination() {
        return startDestination;
    }

    public void navigate(int destinationId) {
        String className = classNames.get(destinationId);
        if (className == null) {
            throw new IllegalArgumentException("navigation destination " + destinationId + " is unknown to this NavController");
        }
        Fragment fragment = Fragment.instantiate(host.getContext(), className);
        host.getChildFragmentManager().beginTransaction().replace(host.getId(), fragment).commit();
        currentDestination = destinationId;
        for (OnDestinationChangedListener listener : listeners) {
            listener.onDestinationChanged(this, destinationId, labels.get(destinationId));
        }
    }

    /**
     * A listener added after the first navigation is told the current destination at once.
     */
    public void addOnDestinationChangedListener(OnDestinationChangedListener listener) {
        listeners.add(listener);
        if (currentDestination != 0) {
            listener.onDestinationChanged(this, currentDestination, labels.get(currentDestination));
        }
    }

    public interface OnDestinationChangedListener {
        void onDestinationChanged(NavController controller, int destinationId, CharSequence label);
    }
}
