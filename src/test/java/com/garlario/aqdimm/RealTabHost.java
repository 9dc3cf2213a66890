/*
 * Both shadows are empty, so Robolectric only registers them; extending ShadowViewGroup keeps
 * TabHost under the same view shadowing that other ViewGroups get.
 */
package com.garlario.aqdimm;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows keep the tabs in a list and off the screen. These,
 * with nothing of their own and named in robolectric.properties, take their place, so that TabHost
 * runs its real code: the tab indicators show and only the current tab's content is visible, as
 * on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * TabSpec is not a View, so this shadow needs no superclass.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
