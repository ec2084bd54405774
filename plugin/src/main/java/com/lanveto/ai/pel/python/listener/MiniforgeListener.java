/*
 * Callback that receives the new Miniforge status each time it changes.
 */
package com.lanveto.ai.pel.python.listener;

import com.lanveto.ai.pel.miniforge.MiniforgeStatus;

public interface MiniforgeListener {

    void miniforgeStatusChanged(MiniforgeStatus newStatus);

}
