/*
 * Callback through which a player delivers PlayerEvent notifications.
 */
package com.dalrivo.melmera.Compute.analyzers;

import java.util.EventListener;

public interface PlayerListener extends EventListener
{
    void update(PlayerEvent e);
}
