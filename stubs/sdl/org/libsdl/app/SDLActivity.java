// Stand-in for SDL's org.libsdl.app.SDLActivity: the SDL engine is not rebuilt here. It loads the
// game's native library as SDL does and sets an empty layout, where SDL puts the game's surface,
// as mLayout and as the activity's content.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity
{
	protected ViewGroup mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.loadLibrary("main");
		mLayout = new RelativeLayout(this);
		setContentView(mLayout);
	}

	/**
	 * An instance method here; SDL's getContext is static.
	 */
	public Context getContext()
	{
		return this;
	}
}
