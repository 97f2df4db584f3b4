/*
 * Lets the host follow a marquee run; MarqueeExample treats onClose as the end of the queue.
 */
package com.tapsdk.billboard;

import com.tapsdk.billboard.entities.Marquee;
import com.tapsdk.billboard.entities.MarqueeConfig;

/**
 * Told when a marquee is shown and when the marquee overlay closes.
 */
public interface MarqueeListener {
    void onShow(Marquee marquee, MarqueeConfig config);

    void onClose();
}
