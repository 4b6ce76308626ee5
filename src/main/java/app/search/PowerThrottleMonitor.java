/*
 * Chooses a pacing mode for background work from PowerManager's thermal status and power-save
 * flag. The caller passes back whether it is currently paused, which makes the pause sticky: it
 * lasts until the status falls to LIGHT or below.
 */
package app.search;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Paces background work by the device's thermal state: PAUSE from THERMAL_STATUS_SEVERE, SLOW from
 * THERMAL_STATUS_MODERATE or in power-save mode, otherwise NORMAL. A caller that is already paused
 * (paused == true) resumes only once the status has fallen to LIGHT or below.
 */
public final class PowerThrottleMonitor {
    public final PowerManager powerManager;

    public PowerThrottleMonitor(Context context) {
        // Uses the application context, so the monitor never holds an activity.
        this.powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }

    public final PacingMode pacing(boolean paused) {
        PowerManager manager = this.powerManager;
        // getCurrentThermalStatus exists only from API 29. Below it the result is always NORMAL,
        // and power-save mode is not consulted either.
        if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return PacingMode.NORMAL;
        }
        int status = manager.getCurrentThermalStatus();
        // Example: at MODERATE a paused caller stays paused, because MODERATE is above LIGHT. A
        // caller that is not paused gets SLOW from the next check.
        if (status >= PowerManager.THERMAL_STATUS_SEVERE || (paused && status > PowerManager.THERMAL_STATUS_LIGHT)) {
            return PacingMode.PAUSE;
        }
        if (status >= PowerManager.THERMAL_STATUS_MODERATE || manager.isPowerSaveMode()) {
            return PacingMode.SLOW;
        }
        return PacingMode.NORMAL;
    }
}
