/*
 * Declares 71 message-type constants covering connection and data events, list editing, server,
 * Bluetooth, permission, USB, billing and communication-state notices. The trailing comments
 * record each constant's ordinal, so inserting or reordering constants shifts every later ordinal
 * and makes those comments wrong.
 */
package app.message;

/**
 * The constants carry no fields, so each one's identity and ordinal are all it holds.
 */
public enum MessageType {
    MSG_UNKNOWN,                      // 0
    MSG_CONNECT,                      // 1
    MSG_DISCONNECT,                   // 2
    MSG_CONNECTED,                    // 3
    MSG_DISCONNCTED,                  // 4
    MSG_SEND_FRAME,                   // 5
    MSG_REV_DATA,                     // 6
    MSG_UNDEFINED,                    // 7
    MSG_UNDEFINED2,                   // 8
    MSG_TEXT,                         // 9
    MSG_UPDATELIST,                   // 10
    MSG_TOGGLE_COMM,                  // 11
    MSG_ADD_ITEM,                     // 12
    MSG_REMOVE_ITEM,                  // 13
    MSG_CHANGE_ADVANCED_ITEM,         // 14
    MSG_CNT,                          // 15
    MSG_RESET_CNT,                    // 16
    MSG_RESET_STAT,                   // 17
    MSG_COPY_ITEM,                    // 18
    MSG_PASTE_ITEM,                   // 19
    MSG_WRITE_VALUE,                  // 20
    MSG_SERVER_INFO,                  // 21
    MSG_SERVER_RX,                    // 22
    MSG_SERVER_STATE,                 // 23
    MSG_SERVER_COMM,                  // 24
    MSG_SERVER_DISCONNETED,           // 25
    MSG_PREF_UPDATE,                  // 26
    MSG_UPDATE_UI,                    // 27
    MSG_BT_UNABLE_TO_CONN,            // 28
    MSG_BT_LOST_CONN,                 // 29
    /**
     * The MESSAGE_ prefixed constants occupy ordinals 30 to 34, between MSG_BT_LOST_CONN and
     * MSG_BT_RECONNECT.
     */
    MESSAGE_STATE_CHANGE,             // 30
    MESSAGE_READ,                     // 31
    MESSAGE_WRITE,                    // 32
    MESSAGE_DEVICE_NAME,              // 33
    MESSAGE_TOAST,                    // 34
    MSG_BT_RECONNECT,                 // 35
    MSG_THREAD_CRASH,                 // 36
    MSG_ADD_SIMPLE,                   // 37
    MSG_ADD_ADVANCED,                 // 38
    MSG_CHANGE_SIMPLE,                // 39
    MSG_FINALIZE_LIST,                // 40
    MSG_WRITE_PRESET_VALUE,           // 41
    MSG_CHECK_GOOGLE_SHEETS,          // 42
    MSG_GOOGLE_SHEETS_ERROR,          // 43
    MSG_GOOGLE_SHEETS_OK,             // 44
    MSG_GOOGLE_SHEETS_ACTIVITY_START, // 45
    MSG_SHOW_CONTROL_MENU,            // 46
    MSG_ADD_TO_BOARD,                 // 47
    MSG_THINGSPEAK_SAMPLE,            // 48
    MSG_DEBUG,                        // 49
    MSG_START_COMM_MASTER,            // 50
    MSG_START_COMM_SLAVE,             // 51
    MSG_PERMISSION_DENIED,            // 52
    MSG_PERMISSION_GRANTED, 	      // 53
    MSG_PERMISSION_REQUIRED,          // 54
    USB_DEVICE_ADDED,                 // 55
    USB_DEVICE_REMOVED,               // 56
    MSG_PERMISSION_LOCATION_CHECK,    // 57
    MSG_PERMISSION_USB_CHECK, 	      // 58
    MSG_BILLING_PURCHE_UPDATED,       // 59
    MSG_BILLING_PURCHASE_ITEM, 		  // 60
    /**
     * MSG_COMM_INIT through MSG_COMM_STOPPED run in ordinal order from 61 to 66, followed by
     * MSG_COMM_EXCEPTION and MSG_COMM_POLL_ERROR, so comparing ordinals follows that sequence.
     */
    MSG_COMM_INIT,                    // 61
    MSG_COMM_STARTING,                // 62
    MSG_COMM_STARTED,                 // 63
    MSG_COMM_RUNNING,                 // 64
    MSG_COMM_STOPPING,                // 65
    MSG_COMM_STOPPED,                 // 66
    MSG_COMM_EXCEPTION,               // 67
    MSG_COMM_POLL_ERROR,              // 68
    MSG_MQTT_SAMPLE,                  // 69
    /**
     * MSG_MAX is last, so its ordinal 70 equals the number of constants before it, and values()
     * has 71 entries.
     */
    MSG_MAX;                          // 70
}  // MessageType
