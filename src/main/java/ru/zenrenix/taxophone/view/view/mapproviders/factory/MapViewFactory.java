package ru.zenrenix.taxophone.view.view.mapproviders.factory;

import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.taxophone.view.view.map.maps.BaseMapView;

public class MapViewFactory {

    public BaseMapView create(Context context, Bundle savedInstanceState) {
        return new BaseMapView(context);
    }
}
