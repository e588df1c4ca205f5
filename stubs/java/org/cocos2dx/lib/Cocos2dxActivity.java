// Stand-in for the Cocos2d-x engine's activity: a plain Activity that shows the game's view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private int iconId;
	private int titleId;

	protected void setResourceID(int drawableId, int stringId) {
		iconId = drawableId;
		titleId = stringId;
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(titleId);
		getWindow().setFeatureDrawableResource(0, iconId);
		// Shows the view with no renderer or helpers, unlike the engine's activity, which sets
		// these up.
		setContentView(onCreateView());
	}
}
