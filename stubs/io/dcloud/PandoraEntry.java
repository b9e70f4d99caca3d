package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app runtime's launch activity (the runtime cannot be had here). The monitors
 * watch its class name: its creation starts the start-up timer.
 */
public class PandoraEntry extends Activity {
}
