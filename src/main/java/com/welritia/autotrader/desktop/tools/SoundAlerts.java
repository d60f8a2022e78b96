package com.welritia.autotrader.desktop.tools;

import java.awt.Toolkit;

public final class SoundAlerts {

    private SoundAlerts() {
    }

    /**
     * One beep for success, two for an error.
     */
    public static void beep(final boolean error) {
        Toolkit.getDefaultToolkit().beep();
        if (error) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
