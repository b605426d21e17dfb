package androidx.appcompat.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.Syrotor.ui.terminal.TerminalFragment;

import app.message.MessageType;

/**
 * Handler for the messages the connections post, selected by an id: 3 shows them as status lines
 * of a TerminalFragment (what = MessageType ordinal).
 */
public final class UiHandler extends Handler {
    public final int action;
    public final Object owner;

    public UiHandler(Object owner, Looper looper, int action) {
        super(looper);
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (action) {
            case 3: {
                TerminalFragment fragment = (TerminalFragment) owner;
                Bundle data = msg.getData();
                if (msg.what == MessageType.MESSAGE_TOAST.ordinal()) {
                    fragment.showStatus(data.getString("toast", ""));
                } else if (msg.what == MessageType.MSG_ADD_TO_BOARD.ordinal()) {
                    // Text from the BLE terminal, or the TCP connect test's result (Item 1 or 0).
                    if (data.containsKey("Msg")) {
                        fragment.showStatus(data.getString("Msg", ""));
                    } else {
                        fragment.showStatus(data.getInt("Item") == 1 ? "Server available" : "Server unreachable");
                    }
                } else if (msg.what == MessageType.MSG_CONNECTED.ordinal()) {
                    fragment.showStatus("connected");
                } else if (msg.what == MessageType.MSG_DISCONNCTED.ordinal()) {
                    fragment.showStatus("disconnected");
                }
                break;
            }
        }
    }
}
