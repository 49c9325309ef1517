// Stand-in for Google Play services' map: under Robolectric MapView.getMapAsync never calls back, so the
// phone builds a real GoogleMap over a proxy of its delegate interface and hands it to the screen's
// onMapReady. The delegate keeps what the app sets (markers, camera, listeners) so that a tap on the map
// or on a marker reaches the app's own listeners; the Geocoder names a tapped point by its coordinates.
package phone;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class Maps {
    /** The screen (activity or fragment) that got this map. */
    public final Object owner;
    public final GoogleMap map;
    /** What the app set on the map: "Camera" (CameraPosition), listeners ("OnMapClickListener"), … */
    public final Map<String, Object> state = new HashMap<>();
    /** Markers on the map, each the state of one marker ("Title", "Position", …). */
    public final List<Map<String, Object>> markers = new ArrayList<>();
    private final Map<Object, Map<String, Object>> markerOf = new HashMap<>();

    Maps(Object owner) {
        this.owner = owner;
        init(CameraUpdateFactory.class);
        init(BitmapDescriptorFactory.class);
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, state));
    }

    /** A tap on the map at a point: the Geocoder will name it, then the app's OnMapClickListener runs. */
    public void tap(double lat, double lng, String name) {
        if (name != null) Geocoding.names.put(new LatLng(lat, lng), name);
        fire("OnMapClickListener", new LatLng(lat, lng));
    }

    /** A tap on the marker with this title: the app's OnMarkerClickListener gets that marker. */
    public void tapMarker(String title) {
        for (Map.Entry<Object, Map<String, Object>> m : markerOf.entrySet())
            if (markers.contains(m.getValue()) && title.equals(m.getValue().get("Title"))) { fire("OnMarkerClickListener", m.getKey()); return; }
        throw new IllegalArgumentException("no marker " + title);
    }

    private void fire(String listener, Object arg) {
        Object stub = state.get(listener);
        if (stub == null) throw new IllegalStateException("the app set no " + listener);
        try {
            for (Class<?> c = stub.getClass(); c != null; c = c.getSuperclass())
                for (Class<?> itf : c.getInterfaces())
                    for (Method m : itf.getDeclaredMethods())
                        if (!itf.getName().startsWith("android.") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(arg)) { m.invoke(stub, arg); return; }
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        throw new IllegalStateException("no callback on " + stub.getClass());
    }

    /** The factories' static delegate setters have obfuscated names: found by signature. */
    private void init(Class<?> factory) {
        for (Method m : factory.getMethods())
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == void.class
                    && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface())
                try { m.invoke(null, proxy(m.getParameterTypes()[0], new HashMap<>())); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** A delegate that stores setX(v), answers getX()/isX() from it, and defaults otherwise. */
    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, Map<String, Object> st) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            String n = m.getName();
            int argc = args == null ? 0 : args.length;
            if (m.getDeclaringClass() == Object.class)
                return n.equals("equals") ? p == args[0] : n.equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName() + "@stand-in";
            if (n.equals("addMarker")) {
                MarkerOptions o = (MarkerOptions) args[0];
                Map<String, Object> ms = new HashMap<>();
                ms.put("Title", o.getTitle());
                ms.put("Position", o.getPosition());
                Object marker = proxy(m.getReturnType(), ms);
                markers.add(ms);
                markerOf.put(marker, ms);
                return marker;
            }
            if (n.equals("clear")) markers.clear();
            if (n.equals("remove") && markerOf.containsKey(p)) markers.remove(markerOf.get(p));
            if ((n.equals("animateCamera") || n.equals("moveCamera")) && ObjectWrapper.unwrap((IObjectWrapper) args[0]) instanceof CameraPosition)
                st.put("CameraPosition", ObjectWrapper.unwrap((IObjectWrapper) args[0]));
            if (n.startsWith("set") && argc == 1) st.put(n.substring(3), args[0]);
            String key = n.startsWith("get") ? n.substring(3) : n.startsWith("is") ? n.substring(2) : null;
            if (argc == 0 && key != null && st.containsKey(key)) return st.get(key);
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class || r == long.class || r == short.class || r == byte.class) return 0;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            if (r == IObjectWrapper.class) return ObjectWrapper.wrap(argc > 0 && args[0] != null ? args[0] : new Object());
            if (r == String.class) return n;
            if (r.isInterface() && !r.getName().equals("android.os.IBinder")) return proxy(r, new HashMap<>());
            return null;
        });
    }

    /** The Geocoder's stand-in (robolectric.properties): a point is named as tapped, else by its coordinates. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        static final Map<LatLng, String> names = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.getDefault());
            a.setLatitude(lat);
            a.setLongitude(lng);
            a.setAddressLine(0, names.getOrDefault(new LatLng(lat, lng), String.format(Locale.US, "%.5f, %.5f", lat, lng)));
            return Collections.singletonList(a);
        }
    }
}
