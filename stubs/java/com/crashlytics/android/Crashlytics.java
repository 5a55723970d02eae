// Stand-in for Crashlytics: a kit Fabric starts; reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
