// Stand-in for the launcher activity that Unity's player gives a real app: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
