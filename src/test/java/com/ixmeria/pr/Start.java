package com.ixmeria.pr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here; surefire's default run leaves it out.
 * mvn -q test -Dtest=Start -Dhttp.proxyPort=PORT -Dsteps=STEP,STEP,...
 * A step is a number of seconds to run the main looper, a view or menu id to tap, or back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host host = new Host();
        System.out.println("start: " + host.screen());
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            if (step.matches("\\d+")) host.run(Integer.parseInt(step));
            else host.tap(step);
            System.out.println(step + ": " + host.screen());
        }
    }
}
