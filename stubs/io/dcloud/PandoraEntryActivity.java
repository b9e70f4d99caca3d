package io.dcloud;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for the uni-app runtime's main activity, where the JS context lives (the runtime cannot be
 * had here). Its resume ends the start-up timer; its stop and destroy report the page cost.
 */
public class PandoraEntryActivity extends FragmentActivity {
}
