package ru.zenrenix.taxophone.view.view.mapproviders.factory;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

public class MapViewFactory {

    /**
     * The map, telling the listener, which may be null, what happens on it.
     */
    public BaseMapView create(Context context, BaseMapView.Listener listener) {
        return new BaseMapView(context, listener);
    }
}
