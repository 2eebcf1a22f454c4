/*
 * Stand-in for the Maps v2 SupportMapFragment: a support Fragment whose view is an empty frame
 * (no map is drawn) and whose getMap() gives the one GoogleMap that keeps its state.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public final GoogleMap getMap() {
		if (map == null && getView() != null) {
			map = new GoogleMap((ViewGroup) getView());
		}
		return map;
	}
}
