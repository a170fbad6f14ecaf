/*
 * Stand-in for tel.schich.libdatachannel.EventListenerContainer: the listeners registered for one
 * event of a PeerConnection or DataChannel. The stand-in makes no peer, so nothing invokes them.
 */
package tel.schich.libdatachannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventListenerContainer<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }
}
