/*
 * Returns the SIM view obtained from Care.freeSimView; the private constructor prevents instances.
 */
package sim.access;

import com.garbebex.care.Care;

public class SIMSystem {
    private SIMSystem() { }
    public static SIMView getTheSIMView() {
        return Care.freeSimView.getSimView();
    }
}
