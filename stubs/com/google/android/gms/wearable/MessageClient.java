// Stand-in for Wear OS messaging (play-services-wearable): the watch is a device that can't be
// had here. sendMessage reaches no watch; it records each message so that it can be read back.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class MessageClient {

    /** A message sent to a watch: its node, path and data. */
    public static final class Sent {
        public final String nodeId;
        public final String path;
        public final byte[] data;

        Sent(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }
    }

    /** Every message sent, oldest first. */
    public static final List<Sent> sent = new ArrayList<>();

    MessageClient() { }

    /**
     * The task's result is the new size of sent, not the request id that the real client gives for
     * a delivered message.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        synchronized (sent) {
            sent.add(new Sent(nodeId, path, data));
            return Tasks.forResult(sent.size());
        }
    }
}
